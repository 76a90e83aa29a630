package app.handlers

import com.altatix.fileeffects.EffectLog
import java.nio.file.Path

/**
 * Turns shell source into file-effect records by walking the bash syntax tree. Variables and the
 * working directory are tracked, heredoc bodies are treated as stdin, and recognized commands are
 * forwarded to the matching [Matcher].
 */
class CommandEffectScanner(private val log: EffectLog, private val depth: Int = 0) {

    /** Checked in order; the first handler that matches the command wins. */
    private val handlers: List<Matcher> = listOf(
        RemoveCommand,
        CopyMoveCommand(copyMode = true),
        CopyMoveCommand(copyMode = false),
        SedCommand,
        TeeCommand,
        GitCommandHandler,
        PythonCommand,
        ShellCommand,
    )

    /** Scan a whole shell script under [env]. */
    fun runScript(script: String, env: ShellEnv, complete: Boolean) {
        // Nested scripts deeper than 8 levels are not followed.
        if (depth > 8) { log.setComplete(false); return }

        // Any parser failure counts as an incomplete scan.
        val tree = try {
            ParserLoader.parse("bash", script)
        } catch (e: Throwable) {
            null
        }
        if (tree == null) { log.setComplete(false); return }
        if (tree.hasError()) log.setComplete(false)

        ScriptWalker(tree).walk(tree.root, env, complete && !tree.hasError(), redirects = emptyList(), piped = false)
    }

    /** Dispatches an already-split command line to the first matching handler. */
    fun runCommand(words: List<String>, env: ShellEnv, complete: Boolean) {
        val cmd = words.firstOrNull()?.substringAfterLast('/') ?: return
        dispatch(CommandContext(cmd, words.drop(1), env, input = null, stdinPiped = false, complete, log, nestedScanner()))
    }

    private fun nestedScanner() = CommandEffectScanner(log, depth = depth + 1)

    private fun dispatch(ctx: CommandContext) {
        val handler = handlers.firstOrNull { it.matches(ctx.command) } ?: return
        handler.consume(ctx)
    }

    private inner class ScriptWalker(private val tree: SourceText) {
        /** Heredoc bodies keyed by their `heredoc_redirect` node, decoded once up front. */
        private val heredocBodies: Map<SyntaxNode, String?> = collectHeredocBodies()

        /**
         * @param redirects redirections that govern the content of [node] (e.g. `done >file`)
         * @param piped whether [node]'s stdin comes from a pipe
         */
        fun walk(node: SyntaxNode, env: ShellEnv, complete: Boolean, redirects: List<SyntaxNode>, piped: Boolean) {
            if (!log.consumeBudget()) return
            when (node.type) {
                "subshell" -> {
                    // A subshell's variable and directory changes stay inside it.
                    val scope = env.copy()
                    for (child in node.children.filterNot { it.isExtra }) {
                        walk(child, scope, complete, emptyList(), piped)
                    }
                    applyRedirects(redirects, env, complete)
                }
                "program", "compound_statement", "do_group" -> {
                    for (child in node.children.filterNot { it.isExtra }) {
                        walk(child, env, complete, emptyList(), piped)
                    }
                    applyRedirects(redirects, env, complete)
                }
                "variable_assignments", "declaration_command" -> node.children
                    .filter { it.type == "variable_assignment" }
                    .forEach { walkVariableAssignment(it, env) }
                "variable_assignment" -> walkVariableAssignment(node, env)
                "function_definition" -> Unit
                "comment", "heredoc_start", "heredoc_body", "heredoc_end" -> Unit
                "for_statement" -> {
                    walkForLoop(node, env, complete, piped)
                    applyRedirects(redirects, env, complete)
                }
                "redirected_statement" -> {
                    val bodyRedirects = node.childrenByField("redirect")
                    val allRedirects = bodyRedirects.flatMap { redirect ->
                        listOf(redirect) + redirect.children.filter { c -> c.type == "file_redirect" }
                    }
                    val body = node.child("body")
                    // Nodes inside a heredoc redirect that follow its delimiter, such as a pipeline after `<<EOF`.
                    val heredocPayloads = allRedirects.filter { it.type == "heredoc_redirect" }.flatMap { hd ->
                        hd.children
                            .filterNot {
                                it.type in HEREDOC_NODES
                            }.map { hd to it }
                    }
                    if (body == null) {
                        fileRedirects(allRedirects, env).forEach { target ->
                            val prior = if (target.appendMode) log.readText(target.path) else ""
                            log.recordWrite(target.path, prior, complete)
                        }
                    } else {
                        walk(body, env, complete, allRedirects + redirects, piped)
                    }
                    heredocPayloads.forEach { (hd, part) -> walkPipeSegment(hd, part, env, complete) }
                }
                "pipeline" -> {
                    val parts = node.children.filterNot { it.isExtra }
                    parts.forEachIndexed { index, part ->
                        val attach = if (index == parts.lastIndex) redirects else emptyList()
                        // Each segment runs in a subshell: state changes inside a pipeline do not
                        // escape it (cd, assignment), but output redirections of the last stage do.
                        walk(part, env.copy(), complete, attach, piped || index > 0)
                    }
                }
                "list" -> walkList(node, env, complete, redirects, piped)
                "negated_command" -> node.children.filterNot { it.isExtra }
                    .forEach { walk(it, env, complete, redirects, piped) }
                "command" -> walkCommand(node, env, complete, redirects, piped)
                else -> {
                    walkEach(node.children.filterNot { it.isExtra }, env, piped)
                    applyRedirects(redirects, env, complete)
                }
            }
        }

        /** Walks [parts] as incomplete in a copied scope, then merges that scope back into [env]. */
        private fun walkEach(parts: List<SyntaxNode>, env: ShellEnv, piped: Boolean) {
            val scope = env.copy()
            for (part in parts) {
                walk(part, scope, complete = false, redirects = emptyList(), piped = piped)
            }
            env.mergeFrom(scope)
        }

        /** `a && b`, `a || b`: the right side counts as complete only after `&&`. */
        private fun walkList(node: SyntaxNode, env: ShellEnv, complete: Boolean, redirects: List<SyntaxNode>, piped: Boolean) {
            val parts = node.children.filterNot { it.isExtra }
            if (parts.size != 2) {
                return walkEach(parts, env, piped)
            }
            val (left, right) = parts
            walk(left, env, complete, emptyList(), piped)
            val operator = String(tree.bytes, left.endOffset, right.startOffset - left.endOffset)
                .trim()
            if (operator == "&&") {
                walk(right, env, complete, redirects, piped)
            } else {
                // Anything but `&&`: the right side may not have run.
                val scope = env.copy()
                walk(right, scope, complete = false, redirects = redirects, piped = piped)
                env.mergeFrom(scope)
            }
        }

        /** Walks [next], a node following the heredoc redirect [stdin], by the operator between them. */
        private fun walkPipeSegment(stdin: SyntaxNode, next: SyntaxNode, env: ShellEnv, complete: Boolean) {
            if (next.type == "pipeline" && tree.textOf(next).startsWith("|")) {
                next.children.filterNot { it.isExtra }
                    .forEach { walk(it, env.copy(), complete, emptyList(), piped = true) }
                return
            }
            val gapStart = stdin.children
                .filter { it.endOffset <= next.startOffset }
                .maxOfOrNull { it.endOffset }
                ?: stdin.startOffset
            val operator = String(tree.bytes, gapStart, maxOf(next.startOffset - gapStart, 0)).trim()
            // `||` means `next` runs only when the earlier command failed, so it is walked as
            // incomplete in a copied scope that merges back.
            if (operator == "||") {
                val scope = env.copy()
                walk(next, scope, complete = false, redirects = emptyList(), piped = false)
                env.mergeFrom(scope)
            } else {
                walk(next, env, complete, redirects = emptyList(), piped = operator == "|")
            }
        }

        /** Heredoc bodies keyed by their `heredoc_redirect` node; null = unresolvable. */
        private fun collectHeredocBodies(): Map<SyntaxNode, String?> {
            val all = tree.root.descendants().toList()
            val redirects = all.filter { it.type == "heredoc_redirect" }.sortedBy { it.startOffset }
            val ends = all.filter { it.type == "heredoc_end" }.sortedBy { it.startOffset }
            // The i-th heredoc redirect (by position) is closed by the i-th `heredoc_end`; if the
            // counts differ, no body can be paired.
            if (redirects.size != ends.size) return redirects.associateWith { null }
            return redirects.indices.associate { index ->
                val redirect = redirects[index]
                val start = redirect.findChildOfType("heredoc_start")
                    ?: return@associate redirect to null
                val end = ends[index]
                val controlling = ends.getOrNull(index - 1)
                    ?.takeIf { it.startOffset > start.endOffset }
                // A body starts on the line after its delimiter, or after the previous heredoc's
                // end when that heredoc was opened on the same line.
                val bodyStart = findLineEnd(controlling?.endOffset ?: start.endOffset) + 1
                val bodyEnd = findLineStart(end.startOffset)
                if (bodyStart > bodyEnd) {
                    return@associate redirect to if (bodyStart == bodyEnd + 1) "" else null
                }
                val raw = String(tree.bytes, bodyStart, bodyEnd - bodyStart)
                val body = if (tree.textOf(redirect).startsWith("<<-")) {
                    raw.split("\n").joinToString("\n") { it.trimStart('\t') }
                } else {
                    raw
                }
                // An unquoted delimiter makes the body expandable shell, so we cannot reproduce its
                // expansions faithfully: treat it as if stdin were unknown.
                val delimiter = tree.textOf(start)
                val quoted = '\'' in delimiter || '"' in delimiter || '\\' in delimiter
                redirect to if (!quoted && body.containsExpansion()) null else body
            }
        }

        /** Expansions that need full shell evaluation to reproduce faithfully. */
        private fun String.containsExpansion() = contains('$') || contains('`') || contains('\\')

        private fun findLineEnd(index: Int): Int {
            var position = index
            while (position < tree.bytes.size && tree.bytes[position] != '\n'.code.toByte()) position++
            return position
        }

        private fun findLineStart(index: Int): Int {
            var position = index
            while (position > 0 && tree.bytes[position - 1] != '\n'.code.toByte()) position--
            return position
        }

        private fun walkCommand(node: SyntaxNode, env: ShellEnv, complete: Boolean, redirects: List<SyntaxNode>, piped: Boolean) {
            val nameNode = node.child("name")
            val parts = listOfNotNull(nameNode?.children?.firstOrNull()) + node.childrenByField("argument")
            val expanded = parts.map { WordExpander.expand(tree, it, env.variables) }
            // Remember every path the command mentions.
            expanded.drop(1).forEach { arg ->
                if (arg != null && !arg.startsWith("-")) {
                    env.resolvePath(arg)?.let { log.mention(it) }
                }
            }
            val words = stripWrappers(expanded)
            val argv0 = words.firstOrNull()?.substringAfterLast('/')
            val arguments = words.drop(1)

            // The last stdin redirection decides what stdin holds; any of them marks stdin as redirected.
            var stdinDoc: String? = null
            var stdinPiped = piped
            for (redirect in redirects + node.childrenByField("redirect")) {
                when (redirect.type) {
                    "heredoc_redirect" -> {
                        stdinDoc = heredocBody(redirect)
                        stdinPiped = true
                    }
                    "herestring_redirect" -> {
                        stdinDoc = redirect.children
                            .firstOrNull()
                            ?.let { WordExpander.expand(tree, it, env.variables) }
                            ?.plus("\n")
                        stdinPiped = true
                    }
                    "file_redirect" -> {
                        if (redirectOperator(redirect) == "<") {
                            val target = redirect.child("destination")
                                ?.let { WordExpander.expand(tree, it, env.variables) }
                                ?.let { env.resolvePath(it) }
                            stdinDoc = target?.let { log.readText(it) }
                            stdinPiped = true
                        }
                    }
                }
            }

            if (argv0 != null) {
                when (argv0) {
                    "cd", "pushd" -> {
                        // Bare cd goes to $HOME — unknowable here, so the cwd becomes unknown.
                        val target = arguments.firstOrNull { it == null || !it.startsWith("-") }
                        env.cwd = target?.let { env.resolvePath(it) }
                    }
                    "popd" -> env.cwd = null
                    else -> dispatch(CommandContext(argv0, arguments.map { it ?: "" }, env, stdinDoc, stdinPiped, complete, log, nestedScanner()))
                }
            }

            // Record what this command writes through the redirections it inherited.
            val stdoutKnown = if (argv0 != null) simulateOutput(argv0, arguments, stdinDoc, stdinPiped, env) else null
            fileRedirects(redirects, env).forEach { target ->
                val content = if (!target.stdoutTarget || stdoutKnown == null) {
                    null
                } else if (target.appendMode) {
                    log.readText(target.path)?.plus(stdoutKnown)
                } else {
                    stdoutKnown
                }
                log.recordWrite(target.path, content, complete)
            }
        }

        /** Peel `env`/`exec`/wrapper prefixes so the real command is classified. */
        private fun stripWrappers(words: List<String?>): List<String?> {
            var rest = words
            while (true) {
                val argv0 = rest.firstOrNull()?.substringAfterLast('/') ?: return rest
                rest = when (argv0) {
                    "env" -> rest.drop(1).dropWhile { it != null && (it.startsWith("-") || it.contains('=')) }
                    "exec", "sudo", "nohup", "command" ->
                        rest.drop(1).dropWhile { it != null && it.startsWith("-") }
                    else -> return rest
                }
            }
        }

        private fun walkForLoop(node: SyntaxNode, env: ShellEnv, complete: Boolean, piped: Boolean) {
            val variable = node.child("variable")?.let { tree.textOf(it) }
            val words = node.childrenByField("value").map { WordExpander.expand(tree, it, env.variables) }
            val body = node.child("body")
            if (variable != null && body != null && words.isNotEmpty() && words.none { it == null }) {
                // Run the body once per value so per-iteration paths expand concretely.
                for (word in words.filterNotNull()) {
                    env.variables[variable] = word
                    walk(body, env, complete, emptyList(), piped)
                }
            } else {
                walkEach(node.children.filterNot { it.isExtra }, env, piped)
            }
        }

        private fun walkVariableAssignment(node: SyntaxNode, env: ShellEnv) {
            val name = node.child("name")?.let { tree.textOf(it) } ?: return
            // No value node means an empty assignment; a value that cannot be expanded is unknown.
            val value = node.child("value")?.let { WordExpander.expand(tree, it, env.variables) }
                ?: if (node.child("value") == null) "" else null
            env.variables[name] = value
        }

        private fun applyRedirects(redirects: List<SyntaxNode>, env: ShellEnv, complete: Boolean) {
            fileRedirects(redirects, env).forEach { target -> log.recordWrite(target.path, null, complete) }
        }

        /** A resolved file redirection: where it points, whether it appends, and whether it carries stdout. */
        private inner class RedirectTarget(val path: Path, val appendMode: Boolean, val stdoutTarget: Boolean)

        private fun fileRedirects(redirects: List<SyntaxNode>, env: ShellEnv): List<RedirectTarget> = redirects
            .filter { it.type == "file_redirect" }
            .mapNotNull { redirect ->
                val operator = redirectOperator(redirect)
                if (operator !in WRITE_OPERATORS) return@mapNotNull null
                val descriptor = redirect.child("descriptor")?.let { tree.textOf(it) }
                val word = redirect.child("destination")?.let { WordExpander.expand(tree, it, env.variables) }
                val path = word?.let { env.resolvePath(it) } ?: return@mapNotNull null
                if (path.startsWith("/dev")) return@mapNotNull null
                RedirectTarget(path, appendMode = operator.endsWith(">>"), stdoutTarget = !operator.startsWith("&") && (descriptor == null || descriptor == "1"))
            }
            .distinctBy { it.path }

        /**
         * Faithfully reproduce the output of simple deterministic commands; null = unknown.
         * Only byte-exact reproductions (no escape processing, no format specs) qualify.
         */
        private fun simulateOutput(argv0: String, arguments: List<String?>, stdinDoc: String?, stdinPiped: Boolean, env: ShellEnv): String? {
            if (arguments.any { it == null }) return null
            val args = arguments.filterNotNull()
            return when (argv0) {
                "echo" -> {
                    val newline = args.firstOrNull() != "-n"
                    val words = if (newline) args else args.drop(1)
                    if (words.firstOrNull()?.startsWith("-") == true) null      // -e/-E: escapes
                    else if (words.any { it.contains('\\') }) null              // escape sequences
                    else words.joinToString(" ") + if (newline) "\n" else ""
                }
                "printf" -> {
                    val format = args.singleOrNull() ?: return null            // specs/%b need care
                    if ('%' in format || '\\' in format) null else format
                }
                "cat" -> {
                    if (args.isEmpty()) return if (stdinPiped) stdinDoc else null
                    if (args.any { it.startsWith("-") && it != "-" }) return null    // -n/-s/-A
                    // Stops reading once one part is unknown.
                    val text = args.fold<String, StringBuilder?>(StringBuilder()) { builder, arg ->
                        builder?.let {
                            val part = if (arg == "-") stdinDoc else env.resolvePath(arg)?.let { path -> log.readText(path) }
                            part?.let { text -> it.append(text) }
                        }
                    }
                    text?.toString()
                }
                else -> null
            }
        }

        private fun heredocBody(redirect: SyntaxNode): String? = heredocBodies[redirect]

        /** The operator token of any redirection (between `descriptor` and `destination`). */
        private fun redirectOperator(node: SyntaxNode): String {
            val start = node.child("descriptor")?.endOffset ?: node.startOffset
            val end = node.child("destination")?.startOffset ?: node.endOffset
            return String(tree.bytes, start, maxOf(end - start, 0)).trim()
        }
    }

    companion object {
        /** Children of a heredoc redirect that are not walked as following commands. */
        private val HEREDOC_NODES = setOf("heredoc_start", "heredoc_body", "heredoc_end", "file_redirect", "herestring_redirect", "comment")

        /** File redirections that create or replace their destination. */
        private val WRITE_OPERATORS = setOf(">", ">>", ">|", "&>", "&>>")
    }
}
