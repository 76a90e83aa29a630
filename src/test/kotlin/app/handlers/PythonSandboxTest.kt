/*
 * Runs short scripts in PythonSandbox from /w over a map of file texts keyed by bare file name,
 * then reads the log's snapshot. The tests pin how branches, loops, try, return and exit decide
 * sure. They also cover how uncertain assignments, open file objects and broken scripts change
 * what is recorded.
 */
package app.handlers

import com.altatix.fileeffects.CommandEffects
import com.altatix.fileeffects.EffectLog
import com.altatix.fileeffects.FileEffect.Written
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** The interpreter's rules on certainty and values, on scripts that write files named after what ran. */
class PythonSandboxTest {
    private fun run(script: String, disk: Map<String, String> = emptyMap()): CommandEffects {
        val log = EffectLog(
            object : PathHandler {
                // Only the file name is looked up, so a path in any directory matches. accepts
                // returns false, so no path counts as a directory.
                override fun describe(path: Path): String? = disk[path.fileName.toString()]

                override fun accepts(path: Path): Boolean = false
            },
        )
        // The sandbox and the CommandEffectScanner it is given record into one log, whose snapshot
        // is the result.
        PythonSandbox(log, Path.of("/w"), true, CommandEffectScanner(log)).runScript(script.trimIndent())
        return log.snapshot()
    }

    /** name to sure, for each file written. */
    private fun writes(script: String): Map<String, Boolean> =
        run(script).effects.associate { it.path.fileName.toString() to it.sure }

    @Test
    fun `a known condition picks one branch, an unknown one makes that and every later branch unsure`() {
        // x is known to be 2, so only the elif runs and two is sure. The argv test is unknown, so
        // u1 and both later branches, even elif True, are unsure; after is sure again.
        assertEquals(
            mapOf("two" to true, "u1" to false, "u2" to false, "u3" to false, "after" to true),
            writes(
                """
                import sys
                x = 2
                if x == 1:
                    open('one', 'w')
                elif x == 2:
                    open('two', 'w')
                else:
                    open('other', 'w')
                if len(sys.argv) > 1:
                    open('u1', 'w')
                elif True:
                    open('u2', 'w')
                else:
                    open('u3', 'w')
                open('after', 'w')
                """,
            ),
        )
    }

    @Test
    fun `loops, try and return in uncertain code`() {
        // Traced: a loop over a literal list is sure. A while on argv is unsure, and so are the
        // try and except bodies, but finally is sure. Code after a possible return or break is
        // unsure only until its function or loop ends, so r2 and k2 are sure. A possible sys.exit
        // leaves e1 unsure.
        assertEquals(
            mapOf(
                "a" to true, "b" to true, "w1" to false, "t1" to false, "t2" to false, "t3" to true,
                "r1" to false, "r2" to true, "k1" to false, "never" to false, "k2" to true, "e1" to false,
            ),
            writes(
                """
                import sys
                for n in ['a', 'b']:
                    open(n, 'w')
                while sys.argv:
                    open('w1', 'w')
                try:
                    open('t1', 'w')
                except OSError:
                    open('t2', 'w')
                finally:
                    open('t3', 'w')
                def f():
                    if sys.argv:
                        return
                    open('r1', 'w')
                f()
                open('r2', 'w')
                for n in ['k1', 'never']:
                    if sys.argv:
                        break
                    open(n, 'w')
                open('k2', 'w')
                def stop():
                    if sys.argv:
                        sys.exit()
                stop()
                open('e1', 'w')
                """,
            ),
        )
    }

    @Test
    fun `what uncertain code assigns becomes unknown`() {
        val result = run(
            """
            import sys
            class Box:
                def __init__(self, name):
                    self.name = name
                def save(self, text):
                    open(self.name, 'w').write(text)
            box = Box('kept')
            box.save('k')
            x = 'same'
            if sys.argv:
                x = 'changed'
                box.name = 'other'
            open(x, 'w')
            box.save('lost')
            """,
        )
        // box.name and x are reassigned under an unknown condition, so both become unknown.
        // open(x) and box.save('lost') then record nothing and the report is incomplete, while the
        // earlier save to kept stands.
        assertEquals(listOf(Written(Path.of("/w/kept"), "k")), result.effects)
        assertFalse(result.complete)
    }

    @Test
    fun `files collect their writes until closed, and append to known text`() {
        val result = run(
            """
            f = open('buf', 'w')
            f.write('a')
            print('b', 2, sep='-', end='!', file=f)
            f.close()
            with open('log', 'a') as g:
                g.write('more')
            with open('bin', 'wb') as h:
                h.write(b'x')
            open('num', 'w').write(5)
            class Keep:
                pass
            k = Keep()
            k.f = open('attr', 'w')
            k.f.write('a')
            k.f.write('b')
            """,
            mapOf("log" to "old "),
        )
        // print joins its arguments with sep and finishes with end, giving b-2!. Append mode adds
        // to the disk text "old ". Binary mode and a non-string write give null. attr is never
        // closed yet still records ab.
        assertEquals(
            listOf(
                Written(Path.of("/w/buf"), "ab-2!"), Written(Path.of("/w/log"), "old more"), Written(Path.of("/w/bin"), null),
                Written(Path.of("/w/num"), null), Written(Path.of("/w/attr"), "ab"),
            ),
            result.effects,
        )
    }

    @Test
    fun `deep recursion and broken scripts give up`() {
        // Unbounded recursion makes the sandbox give up and the report incomplete.
        assertFalse(run("def f():\n    f()\nf()").complete)
        val broken = run("open('x', 'w').write('a')\nif :\n")
        assertFalse(broken.complete)
        // The later syntax error leaves the report incomplete, and the write before it is kept but
        // unsure.
        assertEquals(listOf(Written(Path.of("/w/x"), "a", false)), broken.effects)
    }
}
