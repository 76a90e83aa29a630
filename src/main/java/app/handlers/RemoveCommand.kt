/*
 * Records a delete in the log for each resolvable positional of rm or unlink; -r, -R or
 * --recursive marks every one of those deletes as recursive.
 */
package app.handlers

internal object RemoveCommand : Matcher {
    override fun matches(name: String) = name == "rm" || name == "unlink"

    override fun consume(context: CommandContext) {
        val parser = ArgParser(context.args)
        val recursive = parser.hasOption('r', "--recursive") || parser.hasOption('R')
        parser.positional.forEach { raw ->
            context.resolvePath(raw)?.let { target ->
                context.log.recordDelete(target, recursive, context.sure)
            }
        }
    }
}
