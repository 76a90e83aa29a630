/*
 * Picks a tree-sitter grammar by language name and lets the parser pull the text's UTF-8 bytes
 * through a reader callback. It returns the tree paired with those same bytes, so node byte
 * offsets can be cut back into strings later. An unknown language name throws
 * IllegalArgumentException.
 */
package app.handlers

import org.treesitter.TSInputEncoding
import org.treesitter.TSParser
import org.treesitter.TSReader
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
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The parser reads the UTF-8 bytes themselves, so node offsets index [bytes].
        val reader = TSReader { buffer, offset, _ ->
            val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
            // Past the end the remainder would be negative, so it is clamped to zero and the
            // callback hands over no bytes.
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }
        return SourceText(parser.parse(ByteArray(4096), null, reader, TSInputEncoding.TSInputEncodingUTF8), bytes)
    }
}
