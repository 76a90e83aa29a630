/*
 * Feeds bash lines to EffectsRunner in /w and compares the ordered effect list. Each test pins one
 * rule of the walker: heredoc bodies, which redirections carry known text, and how far cd and
 * assignments reach. Others cover when effects turn unsure, which wrappers are stripped, and the
 * nesting limit.
 */
package app.handlers

import com.altatix.fileeffects.FileEffect
import com.altatix.fileeffects.FileEffect.Deleted
import com.altatix.fileeffects.FileEffect.Written
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** The shell walker's rules, through EffectsRunner with nothing known of the disk. */
class CommandEffectScannerTest {
    private val dir = Path.of("/w")

    private fun run(command: String) = EffectsRunner.run(command, dir, PathHandler.DEFAULT)

    private fun effects(command: String): List<FileEffect> = run(command).effects

    private fun p(name: String): Path = dir.resolve(name)

    @Test
    fun `heredoc bodies feed stdin`() {
        // With <<- every leading tab is dropped from the body lines and from the closing EOF, so
        // the body becomes a\nb\n.
        assertEquals(listOf(Written(p("t"), "a\nb\n")), effects("cat <<-EOF > t\n\ta\n\t\tb\n\tEOF\n"))
        assertEquals(listOf(Written(p("u"), "plain\n")), effects("cat <<EOF > u\nplain\nEOF\n"))
        assertEquals(listOf(Written(p("e"), null)), effects("cat <<EOF > e\n\$HOME\nEOF\n"), "an unquoted body may expand")
        // An empty body gives empty text, not unknown text.
        assertEquals(listOf(Written(p("z"), "")), effects("cat <<EOF > z\nEOF\n"))
        // The quoted delimiter passes the Python snippet over literally, and the rm after || is
        // recorded as unsure.
        assertEquals(
            listOf(Written(p("h"), "q"), Deleted(p("after"), sure = false)),
            effects("python3 <<'EOF' || rm after\nopen('h', 'w').write('q')\nEOF\n"),
        )
    }

    @Test
    fun `two heredocs on one line do not parse, so the report is incomplete`() {
        val result = run("cat <<A > a.txt; cat <<B > b.txt\nbody a\nA\nbody b\nB\n")
        assertFalse(result.complete)
        assertTrue(result.effects.none { it.sure })
    }

    @Test
    fun `only stdout redirections of known output carry text`() {
        // Only plain echo, echo -n and a bare redirection give text. &>, echo -e, printf, any cat,
        // piped input and a group give null, and /dev/null gives no effect at all.
        assertEquals(
            listOf(
                Written(p("both"), null), Written(p("e1"), null), Written(p("p1"), null), Written(p("c1"), null),
                Written(p("c2"), null), Written(p("piped"), null), Written(p("n1"), "hi"), Written(p("empty"), ""),
                Written(p("grp"), null),
            ),
            effects(
                "echo x &> both; echo -e a > e1; printf '%s' a > p1; cat -n f > c1; cat missing > c2; " +
                    "echo a | cat > piped; echo -n hi > n1; > empty; { echo a; } > grp; echo a > /dev/null",
            ),
        )
    }

    @Test
    fun `state changes stay inside pipelines and nested shells, but not eval`() {
        // A cd inside a pipeline or inside bash -c leaves /w in place for the next rm, but eval
        // runs cd in the current shell, so w lands in /e.
        assertEquals(
            listOf(Deleted(p("z")), Deleted(p("v")), Deleted(Path.of("/e/w"))),
            effects("cd /p | true; rm z; bash -c 'cd /b'; rm v; eval cd /e; rm w"),
        )
    }

    @Test
    fun `code that may not run is unsure and makes what it assigns unknown`() {
        assertEquals(
            listOf(Deleted(p("i"), sure = false), Deleted(p("l"), sure = false), Written(p("v"), null), Written(p("k"), "1\n")),
            effects(
                "if true; then rm i; fi; for f in *.txt; do rm l; done; " +
                    "X=1 && X=2 || X=3; echo \$X > v; K=1; true && K=1; echo \$K > k",
            ),
        )
        assertEquals(listOf(Deleted(p("a"), sure = false)), effects("rm a; echo \$("))
    }

    @Test
    fun `wrappers are peeled and cd follows its target`() {
        // env -i A=1, exec and command are peeled off to reach rm. A bare cd leaves the directory
        // unknown, so rm lost records nothing.
        assertEquals(
            listOf(Deleted(p("a")), Deleted(p("b")), Deleted(p("c")), Deleted(Path.of("/o/d"))),
            effects("env -i A=1 rm a; exec rm b; command rm c; cd -P /o; rm d; cd; rm lost"),
        )
    }

    @Test
    fun `nesting deeper than eight shells gives up`() {
        // Eight evals around rm still complete; a ninth crosses the nesting limit.
        assertTrue(run("eval eval eval eval eval eval eval eval rm x").complete)
        assertFalse(run("eval eval eval eval eval eval eval eval eval rm x").complete)
    }
}
