package app.handlers

import java.nio.file.Path

/** Mutable shell state that flows through one script: the working directory and the variables. */
class ShellEnv(var cwd: Path?, val variables: HashMap<String, String?> = HashMap()) {
    /**
     * The variable map is copied, so a branch can change variables without touching this env.
     */
    fun copy(): ShellEnv = ShellEnv(cwd, HashMap(variables))

    /**
     * Fold in an env from an alternative branch: a differing `cwd` becomes unknown (`null`), and a
     * variable of `other` that differs or is missing here becomes unknown too rather than one
     * branch winning.
     */
    fun mergeFrom(other: ShellEnv) {
        if (other.cwd != cwd) cwd = null
        for ((key, value) in other.variables) {
            // Null marks a variable unknown. For example, X=a here and X=b in other gives X=null.
            // Keys only present here are kept.
            if (variables[key] != value || !variables.containsKey(key)) variables[key] = null
        }
    }

    fun resolvePath(text: String): Path? = PathResolver.resolveAgainst(cwd, text)
}
