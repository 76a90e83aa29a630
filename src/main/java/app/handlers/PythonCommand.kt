package app.handlers

/** python / python3: скрипт из -c или из stdin. */
internal object PythonCommand : Matcher {

    /**
     * Accepts python, python3 and python3.N, for example python3.11.
     */
    private val pythonPattern = Regex("""^python(3(\.\d+)?)?$""")
    override fun matches(name: String) = pythonPattern.matches(name)

    override fun consume(context: CommandContext) {
        // интерпретатор читает аргументы С НАЧАЛА и останавливается на
        // первом неизвестном оргументе — `python script.py -c X` исполняет
        // script.py, не -c X
        var code: String? = null
        var scriptFromStdin = true
        // Other options are skipped. The first non-option argument is a script file, which isn't
        // followed, so nothing is recorded.
        args@ for (index in context.args.indices) {
            when (val arg = context.args[index]) {
                "-c" -> {
                    // -c with no following argument records nothing.
                    code = context.args.getOrNull(index + 1) ?: return
                    scriptFromStdin = false
                    break@args
                }
                "-m" -> return // запуск модуля не отслеживается
                // буквальный `-` — тоже источник из stdin
                "-" -> break@args
                else -> if (!arg.startsWith("-")) return
            }
        }
        // без кода python читает скрипт из stdin
        val script = if (scriptFromStdin) context.input else code
        if (script == null) {
            // The stdin script is unknown here, so with a piped stdin the log is marked untracked.
            if (scriptFromStdin && context.stdinPiped) context.log.setComplete(false)
            return
        }
        PythonSandbox(context.log, context.env.cwd, context.sure, context.executor).runScript(script)
    }
}
