/*
 * Runs one script through a fresh scanner and log, then returns the snapshot of recorded effects.
 */
package app.handlers

import com.altatix.fileeffects.CommandEffects
import com.altatix.fileeffects.EffectLog
import java.nio.file.Path

object EffectsRunner {
    fun run(command: String, cwd: Path?, handler: PathHandler): CommandEffects {
        val log = EffectLog(handler)
        val scanner = CommandEffectScanner(log)
        // The cwd is normalized first; a null cwd leaves relative paths unresolvable.
        scanner.runScript(command, ShellEnv(cwd?.normalize()), complete = true)
        return log.snapshot()
    }
}
