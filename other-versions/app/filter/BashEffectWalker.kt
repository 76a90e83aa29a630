package app.filter

import com.altatix.fileeffects.EffectLog
import java.nio.file.Path

class BashEffectWalker(private val log: EffectLog, private val depth: Int = 0) {
  private val handlers = listOf(
    DefaultHandler,
    ShellHandler(shareLog = false),
    ShellHandler(shareLog = true),
    CdHandler,
    EchoHandler,
    CatHandler,
    PrintfHandler,
    ExecHandler,
  )

  fun runScript(script: String, options: ProcessOptions, captureOutput: Boolean) {
    if (depth > 8) { log.markGaveUp(false); return }
    val parsed = runCatching { LanguageParser.parse("bash", script) }.getOrNull()
      ?: run { log.markGaveUp(false); return }
    if (parsed.hasErrors()) log.markGaveUp(false)
    CommandWalker(parsed).walkNode(
      node = parsed.root(),
      options = options,
      expanded = captureOutput && !parsed.hasErrors(),
      trailingRedirects = emptyList(),
      piped = false,
    )
  }

  fun runArgv(args: List<String>, options: ProcessOptions, captureOutput: Boolean) {
    val name = args.firstOrNull()?.substringAfterLast('/') ?: return
    dispatchToHandler(
      EffectAction(
        name = name,
        args = args.drop(1),
        options = options,
        inputData = null,
        pipedInput = false,
        expanded = captureOutput,
        log = log,
        walker = child(),
      ),
    )
  }

  private fun child() = BashEffectWalker(log, depth + 1)

  private fun dispatchToHandler(action: EffectAction) {
    val handler = handlers.firstOrNull { it.matches(action.name) } ?: return
    handler.process(action)
  }

  companion object {
    // Children of a heredoc redirect that are not walked as commands.
    private val skipTypes = setOf(
      "heredoc_start",
      "heredoc_body",
      "heredoc_end",
      "file_redirect",
      "herestring_redirect",
      "comment",
    )
  }

  inner class CommandWalker(private val parsed: ParsedSource) {
    // Heredoc bodies of the whole source, computed once.
    private val heredocBodies: Map<SyntaxNode, String?> =
      collectHeredocs()

    fun walkNode(
      node: SyntaxNode,
      options: ProcessOptions,
      expanded: Boolean,
      trailingRedirects: List<SyntaxNode>,
      piped: Boolean,
    ) {
      if (!log.canEvaluate) return
      when (node.type) {
        // Nodes that contribute no effects.
        "comment", "function_definition" -> return

        "subshell" -> {
          val nested = options.fork()
          for (child in node.children().filterNot { it.isExtra }) {
            walkNode(child, nested, expanded, emptyList(), piped)
          }
          markWrites(trailingRedirects, options, expanded)
        }

        "pipeline" -> {
          val commands = node.children().filterNot { it.isExtra }
          for ((index, command) in commands.withIndex()) {
            walkNode(
              node = command,
              options = options.fork(),
              expanded = expanded,
              trailingRedirects = if (index == commands.lastIndex) trailingRedirects else emptyList(),
              piped = piped || index > 0,
            )
          }
        }

        "list" -> walkList(node, options, expanded, trailingRedirects, piped)

        "redirected_statement" -> {
          val fileRedirects = node.childrenByField("redirect").flatMap { redirect ->
            listOf(redirect) + redirect.children().filter { it.type == "file_redirect" }
          }
          val body = node.childByField("body")
          val heredocBodyRedirects = fileRedirects.filter { it.type == "heredoc_redirect" }
            .flatMap { redirect -> redirect.children().filterNot { child -> child.type in skipTypes }.map { next -> redirect to next } }

          if (body == null) {
            // No body node: record the redirect targets, keeping the old content when appending.
            for (redirect in collectFileRedirects(fileRedirects, options)) {
              log.saveWrite(redirect.path, if (redirect.append) log.eof(redirect.path) else "", expanded)
            }
          } else {
            walkNode(body, options, expanded, fileRedirects + trailingRedirects, piped)
          }

          for ((heredoc, next) in heredocBodyRedirects) {
            walkAfterHeredoc(heredoc, next, options, expanded)
          }
        }

        "for_statement" -> {
          walkForLoop(node, options, expanded, piped)
          markWrites(trailingRedirects, options, expanded)
        }

        "variable_assignments", "declaration_command" ->
          node.children().filter { it.type == "variable_assignment" }.forEach { walkVariableAssignment(it, options) }

        "variable_assignment" -> walkVariableAssignment(node, options)

        "heredoc_start", "heredoc_body", "heredoc_end" -> return

        "compound_statement", "program", "do_group" -> {
          node.children().filterNot { it.isExtra }.forEach { walkNode(it, options, expanded, emptyList(), piped) }
          markWrites(trailingRedirects, options, expanded)
        }

        "negated_command" -> node.children().filterNot { it.isExtra }.forEach { child ->
          walkNode(child, options, expanded, trailingRedirects, piped)
        }

        "command" -> walkCommand(node, options, expanded, trailingRedirects, piped)

        else -> {
          walkSequence(node.children().filterNot { it.isExtra }, options, piped)
          markWrites(trailingRedirects, options, expanded)
        }
      }
    }

    private inner class FileRedirect(val path: Path, val append: Boolean, val stdout: Boolean)

    private fun markWrites(redirects: List<SyntaxNode>, options: ProcessOptions, expanded: Boolean) {
      for (fileRedirect in collectFileRedirects(redirects, options)) {
        log.saveWrite(fileRedirect.path, null, expanded)
      }
    }

    private fun walkSequence(nodes: List<SyntaxNode>, options: ProcessOptions, piped: Boolean) {
      val scope = options.fork()
      for (node in nodes) walkNode(node, scope, expanded = false, emptyList(), piped)
      options.merge(scope)
    }

    private fun walkList(
      node: SyntaxNode,
      options: ProcessOptions,
      expanded: Boolean,
      trailingRedirects: List<SyntaxNode>,
      piped: Boolean,
    ) {
      val parts = node.children().filterNot { it.isExtra }
      if (parts.size != 2) return walkSequence(parts, options, piped)
      val (lhs, rhs) = parts
      walkNode(lhs, options, expanded, emptyList(), piped)
      val separator = String(parsed.content, lhs.endByte, rhs.startByte - lhs.endByte, Charsets.UTF_8).trim()
      if (separator == "&&") walkNode(rhs, options, expanded, trailingRedirects, piped)
      else {
        val scope = options.fork()
        walkNode(rhs, scope, expanded = false, trailingRedirects, piped)
        options.merge(scope)
      }
    }

    private fun collectFileRedirects(nodes: List<SyntaxNode>, options: ProcessOptions): List<FileRedirect> =
      nodes
        .filter { it.type == "file_redirect" }
        .mapNotNull { node ->
          val operator = redirectOperator(node)
          if (operator !in setOf(">", ">>", ">|", "&>", "&>>")) return@mapNotNull null
          val descriptor = node.childByField("descriptor")?.let { parsed.textOf(it) }
          val destination = node.childByField("destination") ?: return@mapNotNull null
          val path = WordExpander.expand(parsed, destination, options.variables)?.let(options::resolve) ?: return@mapNotNull null
          if (path.startsWith("/dev")) return@mapNotNull null

          FileRedirect(
            path = path,
            append = operator.endsWith(">>"),
            stdout = !operator.startsWith("&") && (descriptor == null || descriptor == "1"),
          )
        }
        .distinctBy { it.path }

    private fun redirectOperator(node: SyntaxNode): String {
      val start = node.childByField("descriptor")?.endByte ?: node.startByte
      val end = node.childByField("destination")?.startByte ?: node.endByte
      return String(parsed.content, start, (end - start).coerceAtLeast(0), Charsets.UTF_8).trim()
    }

    private fun heredocBody(node: SyntaxNode): String? =
      heredocBodies[node]

    /**
     * Walks backward from `from` to the start of its line (just after the
     * previous `\n`, or 0).
     */
    private fun findLineStart(from: Int): Int {
      var index = from
      while (index > 0 && parsed.content[index - 1] != '\n'.code.toByte()) index--
      return index
    }

    private fun findLineEnd(from: Int): Int {
      var index = from
      while (index < parsed.content.size && parsed.content[index] != '\n'.code.toByte()) index++
      return index
    }

    private fun stripLeadingTabs(line: String): String = line.trimStart('\t')

    /**
     * Builds the map [heredocBody] consults. Strategy:
     *  - Pair heredoc_redirect nodes with heredoc_end nodes in order.
     *  - For each pair, extract the body by line math (from the line after the
     *    marker through the start of the `heredoc_end` line).
     *  - `<<-`: strip leading tabs from each body line.
     *  - Keep the body only when the delimiter is quoted or the body has no
     *    `$`, backtick or backslash; otherwise it would need shell expansion.
     *
     * If counts don't match (malformed script) we map every redirect to null
     * so the caller treats each as unknown.
     */
    private fun collectHeredocs(): Map<SyntaxNode, String?> {
      val nodes = parsed.root().walk().toList()
      val redirects = nodes.filter { it.type == "heredoc_redirect" }.sortedBy { it.startByte }
      val ends = nodes.filter { it.type == "heredoc_end" }.sortedBy { it.startByte }
      if (redirects.size != ends.size) return redirects.associateWith { null }

      val heredocs = HashMap<SyntaxNode, String?>()
      redirects.forEachIndexed { index, redirect ->
        val marker = redirect.findChild("heredoc_start") ?: return@forEachIndexed
        val end = ends[index]
        val previousEnd = ends.getOrNull(index - 1)?.takeIf { it.startByte > marker.endByte }

        val bodyStart = findLineEnd(previousEnd?.endByte ?: marker.endByte) + 1
        val bodyEnd = findLineStart(end.startByte)
        if (bodyStart > bodyEnd) {
          // `[bodyStart, bodyEnd)` is empty. Body is either empty (bodyStart == bodyEnd+1)
          // or unrecoverable.
          heredocs[redirect] = if (bodyStart == bodyEnd + 1) "" else null
          return@forEachIndexed
        }
        val rawBody = parsed.content
          .copyOfRange(bodyStart, bodyEnd)
          .toString(Charsets.UTF_8)
        val body = when {
          parsed.textOf(redirect).startsWith("<<-") -> rawBody.split("\n").joinToString("\n") { stripLeadingTabs(it) }
          else -> rawBody
        }
        val delimiter = parsed.textOf(marker)
        val delimQuoted = delimiter.any { it == '\'' || it == '"' || it == '\\' }
        val hasShellExpansion = body.any { it == '$' || it == '`' || it == '\\' }
        heredocs[redirect] = if (delimQuoted || !hasShellExpansion) body else null
      }
      return heredocs
    }

    /**
     * Walks a node that follows a heredoc marker on the same line, e.g. the
     * rest of `cat <<EOF | grep x` or `cat <<EOF || true`.
     */
    private fun walkAfterHeredoc(
      redirect: SyntaxNode,
      next: SyntaxNode,
      options: ProcessOptions,
      expanded: Boolean,
    ) {
      if (next.type == "pipeline" && parsed.textOf(next).startsWith("|"))
        return next.children().filterNot { it.isExtra }.forEach { walkNode(it, options.fork(), expanded, emptyList(), piped = true) }

      val from = redirect.children()
        .filter { it.endByte <= next.startByte }
        .maxOfOrNull { it.endByte }
        ?: redirect.startByte
      val beforeText = String(parsed.content, from, (next.startByte - from).coerceAtLeast(0), Charsets.UTF_8)
        .trim()
      when (beforeText) {
        "||" -> {
          val scope = options.fork()
          walkNode(next, scope, expanded = false, emptyList(), piped = false)
          options.merge(scope)
        }
        else -> walkNode(next, options, expanded, emptyList(), piped = beforeText == "|")
      }
    }

    private fun walkForLoop(
      node: SyntaxNode,
      options: ProcessOptions,
      expanded: Boolean,
      piped: Boolean,
    ) {
      val variableName = node.childByField("variable")?.let { parsed.textOf(it) }
      val valuesOrNull = node.childrenByField("value")
        .map { WordExpander.expand(parsed, it, options.variables) }
      val body = node.childByField("body")

      if (variableName != null && body != null && valuesOrNull.isNotEmpty() && valuesOrNull.none { it == null }) {
        for (value in valuesOrNull) {
          options.variables[variableName] = value!!
          walkNode(body, options, expanded, emptyList(), piped)
        }
      } else {
        // Some of values -> nulls or the loop is malformed, emit sequence
        walkSequence(node.children().filterNot { it.isExtra }, options, piped)
      }
    }

    private fun walkVariableAssignment(node: SyntaxNode, options: ProcessOptions) {
      val variableName = node.childByField("name")?.let { parsed.textOf(it) } ?: return
      val value = node.childByField("value")
        ?.let { WordExpander.expand(parsed, it, options.variables) ?: if (node.childByField("value") == null) "" else null }
        ?: if (node.childByField("value") == null) "" else null
      options.variables[variableName] = value
    }

    private fun walkCommand(
      node: SyntaxNode,
      options: ProcessOptions,
      expanded: Boolean,
      trailingRedirects: List<SyntaxNode>,
      piped: Boolean,
    ) {
      val commandNode = node.childByField("name")?.let { it.children().firstOrNull() ?: it }
      val words = (listOfNotNull(commandNode) + node.childrenByField("argument")).map {
        WordExpander.expand(parsed, it, options.variables)
      }

      for (arg in words.drop(1)) {
        if (arg == null || arg.startsWith("-")) continue
        options.resolve(arg)?.let { log.touchRead(it) }
      }

      val tokens = stripWrappers(words)

      val name = tokens.firstOrNull()?.substringAfterLast('/')
      val argumentText = tokens.drop(1)

      // Stdin for the command: the last heredoc, here-string or `<` redirect wins.
      var inputData: String? = null
      var pipedInput = piped
      for (redirect in trailingRedirects + node.childrenByField("redirect")) {
        when (redirect.type) {
          "heredoc_redirect" -> {
            inputData = heredocBody(redirect)
            pipedInput = true
          }

          "herestring_redirect" -> {
            inputData = redirect.children().firstOrNull { !it.isAnonymous() }
              ?.let { WordExpander.expand(parsed, it, options.variables) }
              ?.let { "$it\n" }
            pipedInput = true
          }

          "file_redirect" -> {
            if (redirectOperator(redirect) != "<") continue
            inputData = redirect.childByField("destination")
              ?.let { WordExpander.expand(parsed, it, options.variables) }
              ?.let(options::resolve)
              ?.let(log::eof)
            pipedInput = true
          }
        }
      }

      when (name) {
        "cd", "pushd" -> options.setWorkingDir(argumentText.firstOrNull { it == null || !it.startsWith("-") }?.let(options::resolve))
        "popd" -> options.setWorkingDir(null)
        null -> {}
        else -> dispatchToHandler(
          EffectAction(
            name = name,
            args = argumentText,
            options = options,
            inputData = inputData,
            pipedInput = pipedInput,
            expanded = expanded,
            log = log,
            walker = child(),
          ),
        )
      }
      val output = name?.let { evaluateOutput(it, argumentText, inputData, pipedInput, options) }

      for (redirect in collectFileRedirects(trailingRedirects, options)) {
        val content = when {
          !redirect.stdout -> null
          output == null -> null
          redirect.append -> log.eof(redirect.path)?.plus(output)
          else -> output
        }
        log.saveWrite(redirect.path, content, expanded)
      }
    }

    private fun stripWrappers(tokens: List<String?>): List<String?> {
      var output = tokens
      while (true) {
        val name = output.firstOrNull()?.substringAfterLast('/') ?: return output
        output = when (name) {
          "env" -> output.drop(1).dropWhile { it != null && (it.startsWith("-") || '=' in it) }
          "sudo", "nohup", "exec", "command" -> output.drop(1).dropWhile { it != null && it.startsWith("-") }
          else -> return output
        }
      }
    }

    /**
     * Statically known stdout of simple `echo`, `cat` and `printf` calls, or
     * null when it cannot be determined.
     */
    private fun evaluateOutput(
      name: String,
      argumentText: List<String?>,
      input: String?,
      piped: Boolean,
      options: ProcessOptions,
    ): String? = when {
      argumentText.any { it == null } -> null
      name == "echo" -> {
        val newline = argumentText.firstOrNull() != "-n"
        val display = if (newline) argumentText.filterNotNull() else argumentText.drop(1).filterNotNull()
        if (display.firstOrNull()?.startsWith("-") == true) null
        else display
          .takeUnless { display.any { it.contains('\\') } }
          ?.let { it.joinToString(" ") + if (newline) "\n" else "" }
      }
      name == "cat" -> {
        val paths = argumentText.filterNotNull()
        when {
          paths.isEmpty() -> if (piped) input else null
          paths.any { it.startsWith("-") && it != "-" } -> null
          else -> {
            var builder: StringBuilder? = StringBuilder()
            for (path in paths) {
              if (builder == null) continue
              val piece = if (path == "-") input else options.resolve(path)?.let(log::eof)
              builder = if (piece != null) builder.append(piece) else null
            }
            builder?.toString()
          }
        }
      }
      name == "printf" -> argumentText.filterNotNull().singleOrNull()?.let { format ->
        format.takeUnless { '%' in it || '\\' in it }
      }
      else -> null
    }
  }
}
