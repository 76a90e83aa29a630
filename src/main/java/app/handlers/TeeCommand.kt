package app.handlers

/** tee: записывает stdin в файлы. */
internal object TeeCommand : Matcher {

    override fun matches(name: String) = name == "tee"
    override fun consume(context: CommandContext) {
        val parser = ArgParser(context.args)
        val append = parser.hasOption('a', "--append")

        // Every file gets the same contents. When stdin is unknown, the write is recorded with
        // null contents.
        parser.positional.forEach { raw ->
            context.resolvePath(raw)?.let { target ->
                // -a: новое содержимое дописывается в конец прежнего; если
                // прежнее неизвестно, итоговое содержимое тоже неизвестно.
                val contents = context.input?.let {
                    if (append) context.log.readText(target)?.plus(it) else it
                }
                context.log.recordWrite(target, text = contents, sure = context.sure)
            }
        }
    }
}
