/*
 * Checks how PathResolver joins command text onto a base directory, and which target it picks when
 * a copy or move lands in a directory.
 */
package app.handlers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class PathResolverTest {
    @Test
    fun `relative paths resolve against the base and are normalized`() {
        assertEquals(Path.of("/w/b"), PathResolver.resolveAgainst(Path.of("/w"), "a/../b"))
        assertEquals(Path.of("/x/y"), PathResolver.resolveAgainst(null, "/x/./y"))
        assertNull(PathResolver.resolveAgainst(null, "a"), "no base leaves a relative path unresolved")
    }

    @Test
    fun `texts that name no path are rejected`() {
        // Empty text, tilde forms, and text holding a newline or NUL each give null.
        for (text in listOf("", "~/x", "~", "a\nb", "a\u0000b")) {
            assertNull(PathResolver.resolveAgainst(Path.of("/w"), text), text)
        }
    }

    @Test
    fun `a directory target takes the source's file name`() {
        assertEquals(Path.of("/d/f"), PathResolver.resolveTarget(Path.of("/s/f"), Path.of("/d"), true))
        assertEquals(Path.of("/d"), PathResolver.resolveTarget(Path.of("/s/f"), Path.of("/d"), false))
        // The root has no file name, so the directory itself stays the target.
        assertEquals(Path.of("/d"), PathResolver.resolveTarget(Path.of("/"), Path.of("/d"), true))
    }
}
