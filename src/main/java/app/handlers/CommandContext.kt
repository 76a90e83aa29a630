/*
 * Bundles a command's words, shell state, stdin details, effect log and scanner for one handler
 * call.
 */
package app.handlers

import com.altatix.fileeffects.EffectLog
import java.nio.file.Path

class CommandContext(
    val command: String,
    val args: List<String>,
    val env: ShellEnv,
    val input: String?,
    val stdinPiped: Boolean,
    val sure: Boolean,
    val log: EffectLog,
    val executor: CommandEffectScanner,
) {
    /**
     * Null text gives null; otherwise the env's cwd resolves it.
     */
    fun resolvePath(text: String?): Path? = text?.let { env.resolvePath(it) }
}
