/*
 * Drives EffectLog directly over fixed disk texts under /d. It checks that readText sees the run's
 * own writes, moves, copies and deletes, and how isAffected treats paths. It also covers how the
 * budget and snapshots behave.
 */
package com.altatix.fileeffects

import app.handlers.PathHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class EffectLogTest {
    private val disk = mapOf(Path.of("/d/a") to "A", Path.of("/d/gone") to "G", Path.of("/d/tree/old") to "O")
    private val log = EffectLog(
        object : PathHandler {
            override fun describe(path: Path): String? = disk[path]

            override fun accepts(path: Path): Boolean = path == Path.of("/d/dir")
        },
    )

    private fun p(name: String) = Path.of("/d", name)

    @Test
    fun `later reads see the run's own writes, moves and copies`() {
        log.recordWrite(p("new"), "N", true)
        log.recordWrite(p("unsure"), "U", false)
        log.recordMove(p("new"), p("moved"), true)
        log.recordCopy(p("a"), p("copy"), true)
        log.recordCopy(p("a"), p("maybe"), false)
        // The sure move carries N over to moved, and the sure copy leaves a's text in both places.
        assertEquals("N", log.readText(p("moved")))
        assertNull(log.readText(p("new")), "a sure move leaves the source absent")
        assertNull(log.readText(p("unsure")), "an unsure write leaves the content unknown")
        assertEquals("A", log.readText(p("copy")))
        assertEquals("A", log.readText(p("a")))
        assertNull(log.readText(p("maybe")))
    }

    @Test
    fun `a sure recursive delete hides everything below it, and only that`() {
        log.recordWrite(p("tree/x"), "x", true)
        log.recordWrite(p("tree2/y"), "y", true)
        log.recordDelete(p("tree"), recursive = true, sure = true)
        log.recordDelete(p("gone"), recursive = false, sure = false)
        assertNull(log.readText(p("tree/x")))
        assertNull(log.readText(p("tree/old")), "what the handler knew below it is gone too")
        // tree2 shares tree's spelling but is not below it, so its write survives the recursive
        // delete.
        assertEquals("y", log.readText(p("tree2/y")))
        assertNull(log.readText(p("gone")), "an unsure delete leaves the content unknown")
    }

    @Test
    fun `a path is affected when the run touched below it or the handler accepts it`() {
        log.recordWrite(p("sub/f"), "f", true)
        // sub counts because a write landed below it. sub/f itself does not, and su is not an
        // ancestor of anything written.
        assertTrue(log.isAffected(p("sub")))
        assertFalse(log.isAffected(p("sub/f")))
        assertTrue(log.isAffected(p("dir")))
        assertFalse(log.isAffected(p("su")))
    }

    @Test
    fun `the budget trips the report once it runs out, and snapshots stay as taken`() {
        // With a budget of one the first call succeeds and the second fails, marking the live log
        // incomplete. The snapshot taken before keeps its complete, empty state, and the later
        // delete of a shows in mentioned.
        log.budget = 1
        assertTrue(log.consumeBudget())
        val before = log.snapshot()
        log.recordDelete(p("a"), false, true)
        assertFalse(log.consumeBudget())
        assertTrue(before.complete)
        assertEquals(emptyList<FileEffect>(), before.effects)
        assertFalse(log.snapshot().complete)
        assertEquals(setOf(p("a")), log.snapshot().mentioned)
    }
}
