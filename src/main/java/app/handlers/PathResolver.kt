package app.handlers

import java.nio.file.Path

object PathResolver {
    /** Rejects empty text, `~` paths, a newline, or a NUL byte */
    fun resolveAgainst(base: Path?, text: String): Path? {
        // A "~" path is not expanded here, so it is treated as unresolvable.
        if (text.isEmpty() || text.startsWith("~") || '\n' in text || '\u0000' in text) return null
        val path = try {
            Path.of(text)
        } catch (_: Throwable) {
            return null
        }
        return when {
            path.isAbsolute -> path.normalize()
            // A relative path with no known base stays unresolved.
            base == null -> null
            else -> base.resolve(path).normalize()
        }
    }

    /** With `targetIsDirectory` the source's file name is resolved under `target`; otherwise `target` itself */
    fun resolveTarget(source: Path, target: Path, targetIsDirectory: Boolean): Path = when {
        !targetIsDirectory -> target
        else -> source.fileName?.let { target.resolve(it).normalize() } ?: target
    }
}
