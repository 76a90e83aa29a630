/*
 * Parses one bash command and expands each argument with WordExpander against a variable map in
 * which null means unknown.
 */
package app.handlers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WordExpanderTest {
    private fun expandArguments(line: String, vars: Map<String, String?>): List<String?> {
        val source = ParserLoader.parse("bash", line)
        val command = source.root.children.single()
        return command.childrenByField("argument").map { WordExpander.expand(source, it, vars) }
    }

    @Test
    fun `only words whose value is certain expand`() {
        val vars = mapOf("V" to "v", "GONE" to null)
        // Single quotes, $V and ${V} expand. An unset or null variable, a backslash inside double
        // quotes, a glob, a :- default, command substitution and an escaped space each give null.
        assertEquals(
            listOf("plain", "raw \$x \\n", "q v-v é", "prev", null, null, null, null, null, null, null, null),
            expandArguments(
                "echo plain 'raw \$x \\n' \"q \$V-\${V} é\" pre\$V " +
                    "\"\$UNSET\" \$GONE \"a\\\\b\" *.txt \"\${V:-d}\" \"x\$(cmd)\" \"`cmd`\" a\\ b",
                vars,
            ),
        )
    }
}
