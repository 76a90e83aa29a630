package app.handlers

import org.treesitter.TSInputEncoding
import org.treesitter.TSParser
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterPython

/** Parses "bash" or "python" source with tree-sitter. */
internal object ParserLoader {
    fun parse(language: String, text: String): SourceText {
        val parser = TSParser()
        parser.setLanguage(
            when (language) {
                "bash" -> TreeSitterBash()
                "python" -> TreeSitterPython()
                else -> throw IllegalArgumentException("no parser for $language")
            },
        )
        val tree = parser.parseStringEncoding(null, text, TSInputEncoding.TSInputEncodingUTF8)
        return SourceText(tree, text.toByteArray(Charsets.UTF_8))
    }
}
