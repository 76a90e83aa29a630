/*
 * Checks that merging a branch copy back into a ShellEnv keeps only what both sides agree on.
 */
package app.handlers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class ShellEnvTest {
    @Test
    fun `merging a branch makes what differs unknown`() {
        val env = ShellEnv(Path.of("/a"), hashMapOf("same" to "1", "changed" to "x", "mine" to "m"))
        val branch = env.copy()
        branch.variables["changed"] = "y"
        branch.variables["new"] = "n"
        env.mergeFrom(branch)
        assertEquals(Path.of("/a"), env.cwd)
        // changed differs and new exists only in the branch, so both become null. A differing cwd
        // then becomes null the same way.
        assertEquals(mapOf("same" to "1", "changed" to null, "mine" to "m", "new" to null), env.variables)

        branch.cwd = Path.of("/b")
        env.mergeFrom(branch)
        assertNull(env.cwd)
    }
}
