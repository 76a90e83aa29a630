/*
 * Checks FStringFormatter's decoding of Python escapes, and its rendering of parsed literals
 * through a lookup that gives 7 for n.
 */
package app.handlers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FStringFormatterTest {
    @Test
    fun `escapes decode as python's do`() {
        assertEquals("a\tb\u0007\u000B", FStringFormatter.unescape("a\\tb\\a\\v"))
        assertEquals("AAé😀", FStringFormatter.unescape("\\x41\\101\\u00e9\\U0001F600"))
        assertEquals("\u00018", FStringFormatter.unescape("\\18"), "octal takes at most three digits of 0-7")
        // An unknown escape such as \q stays as written, and a backslash before a newline removes
        // both.
        assertEquals("\\q joined", FStringFormatter.unescape("\\q \\\njoined"))
        assertEquals("end\\", FStringFormatter.unescape("end\\"))
    }

    @Test
    fun `escapes that cannot be decoded give no text`() {
        // Too few hex digits, a code point past U+10FFFF and a named escape each give null.
        for (text in listOf("\\x4", "\\u12", "\\U00110000", "\\N{DASH}")) {
            assertNull(FStringFormatter.unescape(text), text)
        }
    }

    @Test
    fun `literals render their prefix rules and interpolations`() {
        val source = ParserLoader.parse("python", "f'{{{n}}}\\n'\nrf'\\n{n}'\nb'x'\nf'{n!r}'\nf'{n:>3}'\nf'{m}'\n'\\x4'\n")
        val rendered = source.root.children.map { statement ->
            FStringFormatter.formatFString(source, statement.children.single()) { node ->
                if (source.textOf(node) == "n") com.altatix.fileeffects.python.PyValue.Num(7) else null
            }
        }
        // Only the first two render: doubled braces become single and \n decodes, while rf keeps
        // \n raw. The bytes literal, !r, a format spec, the unresolved m and the short \x4 each
        // give null.
        assertEquals(listOf("{7}\n", "\\n7", null, null, null, null, null), rendered)
    }
}
