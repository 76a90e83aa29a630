/*
 * Turns a shell word's syntax node into its literal string when its value can be known, and
 * returns null otherwise. expand dispatches on node type, and concatenations and double-quoted
 * strings recurse into the same helpers. Variables are looked up in the supplied map, and any
 * unresolved piece makes the whole result null.
 */
package app.handlers

object WordExpander {
    /**
     * Only bare words built from these characters pass; quotes, globs, spaces or backslashes leave
     * a word unresolved.
     */
    private val SAFE_WORD = Regex("^[A-Za-z0-9_./:=@+,%-]*$")

    /**
     * In a concatenation, one null child turns the fold accumulator null, so a'b'$X with X unknown
     * yields null.
     */
    fun expand(source: SourceText, node: SyntaxNode, vars: Map<String, String?>): String? = when (node.type) {
        "word", "number" -> source.textOf(node).takeIf(SAFE_WORD::matches)
        "raw_string" -> source.textOf(node).removePrefix("'").removeSuffix("'")
        "string" -> expandDoubleQuoted(source, node, vars)
        "concatenation" -> node.children.fold<_, StringBuilder?>(StringBuilder()) { acc, child ->
            acc?.let { builder -> expand(source, child, vars)?.let { builder.append(it) } }
        }?.toString()
        "simple_expansion", "expansion" -> expandVariable(source, node, vars)
        else -> null
    }

    // `$NAME` or `${NAME}` with a known value; anything else is unresolved
    private fun expandVariable(source: SourceText, node: SyntaxNode, vars: Map<String, String?>): String? {
        val nameNode = node.children.singleOrNull()?.takeIf { it.type == "variable_name" }
            ?: return null
        val name = source.textOf(nameNode)
        val raw = source.textOf(node)
        // Rejects forms like ${NAME:-x} whose text is more than the bare name; an unknown or null
        // variable also gives null.
        if (raw != "\$$name" && raw != "\${$name}") return null
        return vars[name]
    }

    private fun expandDoubleQuoted(source: SourceText, node: SyntaxNode, vars: Map<String, String?>): String? {
        if (!source.textOf(node).let { it.length >= 2 && it.startsWith("\"") && it.endsWith("\"") }) return null
        val out = StringBuilder()
        // The offsets skip the opening and closing quote; literal gaps between children are copied
        // from the source bytes.
        var cursor = node.startOffset + 1
        val contentEnd = node.endOffset - 1
        for (child in node.children.sortedWith(PositionComparator())) {
            if (child.type == "string_content") continue
            if (child.startOffset > cursor) out.append(sliceLiteral(source, cursor, child.startOffset) ?: return null)
            // Each non-content child must be a plain variable with a known value, or the whole
            // string is null.
            out.append(expandVariable(source, child, vars) ?: return null)
            cursor = child.endOffset
        }
        if (contentEnd > cursor) out.append(sliceLiteral(source, cursor, contentEnd) ?: return null)
        return out.toString()
    }

    // A literal chunk of a double-quoted string, free of escapes and expansions.
    private fun sliceLiteral(source: SourceText, start: Int, end: Int): String? {
        // Offsets are byte positions, so the slice decodes UTF-8; a backslash, backtick or $
        // leaves it unresolved.
        val text = String(source.bytes, start, end - start, Charsets.UTF_8)
        return text.takeUnless { '\\' in it || '`' in it || '$' in it }
    }

    private class PositionComparator : Comparator<SyntaxNode> {
        override fun compare(a: SyntaxNode, b: SyntaxNode): Int = a.startOffset.compareTo(b.startOffset)
    }
}
