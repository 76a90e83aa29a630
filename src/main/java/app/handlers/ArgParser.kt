package app.handlers

/** Splits words into options and positionals */
class ArgParser(args: List<String>, withValue: Set<String> = emptySet()) {
    /** (name, value) pairs; value is null for switches */
    val options = ArrayList<Pair<String, String?>>()
    /** Positional words. */
    val positional = ArrayList<String>()

    /**
     * A short flag also matches inside bundled switches, so 'r' matches "-rf". A long name also
     * matches "--name=value".
     */
    fun hasOption(shortFlag: Char?, longName: String? = null): Boolean = options.any { (name, _) ->
        (longName != null && (name == longName || name.startsWith("$longName="))) ||
            (shortFlag != null && !name.startsWith("--") && name.drop(1).contains(shortFlag))
    }

    /** Value of the first option matching one of `names`; a `--name=value` word is split at `=`. */
    fun optionValue(vararg names: String): String? {
        // Option order wins over candidate order, so the earliest matching option is returned.
        for ((name, value) in options) for (candidate in names) {
            if (name == candidate) return value
            if (candidate.startsWith("--") && name.startsWith("$candidate="))
                return name.substringAfter('=')
        }
        return null
    }

    init {
        var endOfOptions = false
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            when {
                // A lone "-" and every word after "--" are positional.
                endOfOptions || arg == "-" || !arg.startsWith("-") -> positional.add(arg)
                arg == "--" -> endOfOptions = true
                // A listed option takes the next word as its value, or null when it is the last
                // word.
                arg in withValue -> {
                    options.add(arg to args.getOrNull(i + 1))
                    i++
                }
                else -> options.add(arg to null)
            }
            i++
        }
    }
}
