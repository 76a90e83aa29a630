/*
 * Records the file operations of cp or mv in the log, with copyMode choosing both the command name
 * and the kind of record. The shared transfer routine parses the arguments, splits them into
 * sources and a destination, and decides once whether the destination is a directory. It then maps
 * each source to its landing path through PathResolver.resolveTarget before recording it.
 */
package app.handlers

/** cp / mv: записывает копирование или перенос. */
internal class CopyMoveCommand(private val copyMode: Boolean) : Matcher {

    override fun matches(name: String) = name == if (copyMode) "cp" else "mv"

    override fun consume(context: CommandContext) = transfer(context, context.args, copyMode)

    companion object {
        private val targetOptions = setOf("-t", "-S", "--suffix", "--target-directory")

        fun transfer(context: CommandContext, args: List<String>, copy: Boolean) {
    val parser = ArgParser(args, withValue = targetOptions)
    val targetDir = parser.optionValue("-t", "--target-directory")
    // With -t every positional is a source; otherwise the last one is the destination, so `cp a b
    // dir` gives sources a and b and destination dir.
    val sources = if (targetDir != null) parser.positional else parser.positional.dropLast(1)
    val destination = targetDir ?: parser.positional.lastOrNull() ?: return
    if (sources.isEmpty()) return

    val targetPath = context.resolvePath(destination) ?: return
    // -T forces a plain target; otherwise a directory is assumed for -t, several sources, a
    // trailing slash, or a path the log reports as affected.
    val asDirectory = !parser.hasOption('T', "--no-target-directory") &&
        (targetDir != null || sources.size > 1 || destination.endsWith("/") || context.log.isAffected(targetPath))
    sources.forEach { raw ->
        val sourcePath = context.resolvePath(raw) ?: return@forEach
        val landing = PathResolver.resolveTarget(sourcePath, targetPath, asDirectory)
        if (copy) {
            context.log.recordCopy(sourcePath, landing, context.sure)
        } else {
            context.log.recordMove(sourcePath, landing, context.sure)
        }
    }
}
    }
}
