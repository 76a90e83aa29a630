/*
 * Detects in-place edits by sed, gsed or perl and logs each edited file as a write with unknown
 * text. Arguments are first normalized, then parsed. Nothing is recorded unless an in-place flag
 * is found. The first positional is treated as the script unless a script option supplied it.
 */
package app.handlers

/** sed / gsed / perl с правкой на месте (-i). */
internal object SedCommand : Matcher {

    override fun matches(name: String) = name == "sed" || name == "gsed" || name == "perl"

    override fun consume(context: CommandContext) {
        val isPerl = context.command == "perl"

        val normalized = context.args.toMutableList()
        val inPlaceIndex = normalized.indexOf("-i")
        // For sed, a word after -i that is empty or starts with a dot, as in `-i .bak`, is dropped
        // as a backup suffix so it is not taken for the script or a file.
        if (!isPerl && inPlaceIndex >= 0 && inPlaceIndex + 1 < normalized.size) {
            val next = normalized[inPlaceIndex + 1]
            if (next.isEmpty() || next.startsWith(".")) {
                normalized.removeAt(inPlaceIndex + 1)
            }
        }

        val args = expandShortOptions(normalized, perl = isPerl)
        val withValue = if (isPerl) setOf("-e", "-E", "-M", "-I") else setOf("-e", "-f", "--expression", "--file", "-l")
        val parser = ArgParser(args, withValue = withValue)

        // perl's -M / -I / -m options are left out
        val effectiveOptions = parser.options.filterNot { isPerl && (it.first.startsWith("-M") || it.first.startsWith("-I") || it.first.startsWith("-m")) }
        val inPlace = effectiveOptions.any { opt ->
            opt.first == "--in-place" || opt.first.startsWith("--in-place=") ||
                (!opt.first.startsWith("--") && opt.first.drop(1).let { if (it.indexOf('.') >= 0) it.substring(0, it.indexOf('.')) else it }.contains('i'))
        }
        if (!inPlace) return

        // For perl, -E or an undotted short bundle ending in e or E also means the script came
        // from an option.
        val scriptGiven = effectiveOptions.any { opt ->
            opt.first in setOf("-e", "-f", "--expression", "--file") ||
                opt.first.startsWith("--expression=") || opt.first.startsWith("--file=") ||
                (isPerl && (opt.first == "-E" || (!opt.first.startsWith("--") && !opt.first.contains('.') && (opt.first.endsWith("e") || opt.first.endsWith("E")))))
        }
        // Without a script option, `sed -i s/a/b/ f.txt` uses s/a/b/ as the script and records
        // only f.txt.
        val files = if (scriptGiven) parser.positional else parser.positional.drop(1)
        files.forEach { raw ->
            context.resolvePath(raw)?.let { target ->
                context.log.recordWrite(target, text = null, sure = context.sure)
            }
        }
    }

    // perl: a trailing e/E is split off bundled flags, e.g. -pie becomes -pi -e
    private fun expandShortOptions(args: List<String>, perl: Boolean): List<String> {
        // Arguments for sed and gsed pass through unchanged.
        if (!perl) return args
        val out = ArrayList<String>()
        args.forEach { arg ->
            if (arg.length > 2 && !arg.startsWith("--") && !arg.contains('.') &&
                (arg.endsWith("e") || arg.endsWith("E")) && arg.startsWith("-")
            ) {
                out += arg.dropLast(1)
                out += "-" + arg.last()
            } else {
                out += arg
            }
        }
        return out
    }
}
