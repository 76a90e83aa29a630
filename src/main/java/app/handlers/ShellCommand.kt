/*
 * Passes nested shell code to the executor. eval joins all of its arguments into one script and
 * runs it with context.env itself. The other shells run the word after a short flag containing c,
 * or stdin when every argument is an option, each with env.copy().
 */
package app.handlers

/** bash / sh / zsh / dash -c и eval: вложенный скрипт передаётся исполнителю. */
internal object ShellCommand : Matcher {

    override fun matches(name: String) = name in setOf("bash", "sh", "zsh", "dash", "eval")

    override fun consume(context: CommandContext) {
        val args = context.args

        if (context.command == "eval") {
            context.executor.runScript(args.joinToString(" "), context.env, context.sure)
            return
        }

        // Any short bundle containing c matches, such as -lc or -ec, and the script is the word
        // right after it.
        val commandFlagIndex = args.indexOfFirst { it.startsWith("-") && !it.startsWith("--") && it.contains('c') }
        if (commandFlagIndex >= 0) {
            args.getOrNull(commandFlagIndex + 1)?.let {
                context.executor.runScript(it, context.env.copy(), context.sure)
            }
            return
        }

        // A positional here would be a script file, so stdin is used only when no positional is
        // present.
        if (args.all { it.startsWith("-") }) {
            context.input?.let {
                context.executor.runScript(it, context.env.copy(), context.sure)
            }
        }
    }
}
