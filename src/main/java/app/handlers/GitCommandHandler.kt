/*
 * Logs the file writes and deletes implied by a git command line. consume first strips git's
 * global options, applying -C as a new working directory and skipping the value after -c. It then
 * builds a sub-context for the subcommand's arguments and records paths for checkout after "--",
 * rm, mv and restore. Any other subcommand records nothing.
 */
package app.handlers

object GitCommandHandler : Matcher {
    override fun matches(name: String): Boolean = name == "git"

    override fun consume(context: CommandContext) {
        var env = context.env
        var args = context.args
        // Each -C resolves against the env built so far, so repeated -C options compose.
        while (args.isNotEmpty() && args[0].startsWith("-")) {
            val a = args[0]
            if (a == "-C") {
                val resolved = args.getOrNull(1)?.let { env.resolvePath(it) }
                env = ShellEnv(cwd = resolved, variables = env.variables)
                args = args.drop(2)
            } else if (a == "-c") {
                args = args.drop(2)
            } else {
                args = args.drop(1)
            }
        }
        val subCommand = args.firstOrNull() ?: return
        val subArgs = args.drop(1)
        val subContext = CommandContext(
            command = context.command,
            args = subArgs,
            env = env,
            input = context.input,
            stdinPiped = context.stdinPiped,
            sure = context.sure,
            log = context.log,
            executor = context.executor,
        )
        when (subCommand) {
            "checkout" -> {
                // Only paths after "--" are logged; a checkout without it records nothing.
                val index = subArgs.indexOf("--")
                if (index < 0) return
                for (path in subArgs.drop(index + 1)) {
                    val target = subContext.resolvePath(path)
                    // Paths are logged as writes with null content.
                    if (target != null) context.log.recordWrite(target, null, context.sure)
                }
            }
            "rm" -> {
                val parsed = ArgParser(subArgs)
                // --cached only touches the index, so no worktree files are deleted.
                if (parsed.hasOption(null, "--cached")) return
                val recursive = parsed.hasOption('r')
                for (pathArg in parsed.positional) {
                    val target = subContext.resolvePath(pathArg)
                    if (target != null) context.log.recordDelete(target, recursive, context.sure)
                }
            }
            "mv" -> {
                // -k is removed before the arguments reach the shared move logic.
                CopyMoveCommand.transfer(subContext, subArgs.filter { it != "-k" }, copy = false)
            }
            "restore" -> {
                val parsed = ArgParser(subArgs, withValue = setOf("-s", "--source"))
                // --staged without --worktree only changes the index; otherwise worktree files are
                // logged as rewritten.
                if (parsed.hasOption('S', "--staged") && !parsed.hasOption('W', "--worktree")) return
                for (pathArg in parsed.positional) {
                    val target = subContext.resolvePath(pathArg)
                    if (target != null) context.log.recordWrite(target, null, context.sure)
                }
            }
        }
    }
}
