/*
 * Checks how ArgParser sorts command words into options, option values and positionals.
 */
package app.handlers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArgParserTest {
    @Test
    fun `bundled switches match each letter, long names match whole words`() {
        val parser = ArgParser(listOf("-rf", "--force", "--suffix=.bak"))
        assertTrue(parser.hasOption('r'))
        assertTrue(parser.hasOption('f'))
        // Only single-dash words split into letters, so -rf gives r and f while --force gives
        // none.
        assertFalse(parser.hasOption('o'), "letters of a long option are no short switches")
        assertTrue(parser.hasOption(null, "--suffix"))
        assertFalse(parser.hasOption(null, "--suf"))
        assertEquals(".bak", parser.optionValue("--suffix"))
    }

    @Test
    fun `options with values take the next word, and the earliest option wins`() {
        // -t is listed in withValue, so it takes a and only src stays positional; of the two names
        // asked for, -t comes first in the line and supplies the value.
        val parser = ArgParser(listOf("-t", "a", "src", "--target-directory=b", "-S"), withValue = setOf("-t", "-S"))
        assertEquals("a", parser.optionValue("--target-directory", "-t"))
        assertEquals(listOf("src"), parser.positional)
        assertNull(parser.optionValue("-S"), "a value flag that ends the line has no value")
    }

    @Test
    fun `a double dash and a lone dash are positional boundaries`() {
        val parser = ArgParser(listOf("-v", "-", "--", "-r", "--x"))
        // After -- every word, even -r and --x, is positional, and a lone - is kept as a word.
        assertEquals(listOf("-", "-r", "--x"), parser.positional)
        assertFalse(parser.hasOption('r'))
    }
}
