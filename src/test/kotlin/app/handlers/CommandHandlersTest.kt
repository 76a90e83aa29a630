/*
 * Runs one line per handler rule through EffectsRunner in /w and compares the effects, covering
 * rm, cp, mv, sed, perl, tee, git, python and nested shells.
 */
package app.handlers

import com.altatix.fileeffects.FileEffect
import com.altatix.fileeffects.FileEffect.Copied
import com.altatix.fileeffects.FileEffect.Deleted
import com.altatix.fileeffects.FileEffect.Moved
import com.altatix.fileeffects.FileEffect.Written
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** Each handler's own rules, through EffectsRunner; the handler accepts only /w/dir as a directory. */
class CommandHandlersTest {
    private val dir = Path.of("/w")
    private val handler = object : PathHandler {
        // No file text is ever known, so any content that depends on reading a file stays null.
        override fun describe(path: Path): String? = null

        override fun accepts(path: Path): Boolean = path == p("dir")
    }

    private fun effects(command: String): List<FileEffect> = EffectsRunner.run(command, dir, handler).effects

    private fun p(name: String): Path = dir.resolve(name)

    @Test
    fun `rm takes every spelling of recursive`() {
        // -R and --recursive mark the delete recursive, and after -- the word -d is a file name.
        assertEquals(
            listOf(Deleted(p("a"), true), Deleted(p("b"), true), Deleted(p("c"), false), Deleted(p("-d"), false)),
            effects("rm -R a; rm --recursive b; rm -f c; rm -- -d"),
        )
    }

    @Test
    fun `cp and mv decide when the destination is a directory`() {
        // Traced: dir is accepted, so a goes to dir/a, but -T keeps dir itself as the target. A
        // trailing slash makes new/ a directory. With two sources the last word is the directory.
        // -S takes .bak, so n is a plain target. mv with one operand records nothing, and with an
        // unknown middle word k still goes under u.
        assertEquals(
            listOf(
                Copied(p("a"), p("dir/a")), Copied(p("a"), p("dir")), Moved(p("b"), p("new/b")),
                Copied(p("x"), p("to/x")), Copied(p("y"), p("to/y")), Moved(p("m"), p("n")), Moved(p("s"), p("t/s")), Moved(p("k"), p("u/k")),
            ),
            effects("cp a dir; cp -T a dir; mv b new/; cp x y to; mv -S .bak m n; mv --target-directory=t s; mv only; mv k \$X u"),
        )
    }

    @Test
    fun `sed and perl write only when editing in place`() {
        // -i with an attached or a separate suffix both edit in place. -e and -f supply the
        // script, so script is not written. perl edits with a bundled -pie or with -i beside
        // -MFoo, while s3 and p3 lack -i.
        assertEquals(
            listOf("s1", "s2", "s4", "p1", "p2").map { Written(p(it), null) },
            effects(
                "sed -i.bak s/a/b/ s1; sed -i .bak s/a/b/ s2; sed s/a/b/ s3; sed -i -e s/a/b/ -f script s4; " +
                    "perl -pie 's/x/y/' p1; perl -i -MFoo -ne print p2; perl -pe 's/x/y/' p3",
            ),
        )
    }

    @Test
    fun `tee writes its stdin to every file, appending to what is known`() {
        // t3 has no known text, so appending to it leaves null. Appending to t1 doubles its known
        // hi\n. Input from a pipe makes t4 unknown.
        assertEquals(
            listOf(Written(p("t1"), "hi\n"), Written(p("t2"), "hi\n"), Written(p("t3"), null), Written(p("t1"), "hi\nhi\n"), Written(p("t4"), null)),
            effects("tee t1 t2 <<< hi; tee -a t3 <<< hi; tee --append t1 <<< hi; echo x | tee t4"),
        )
    }

    @Test
    fun `git follows the subcommands that change the working tree`() {
        // A branch checkout and status record nothing. -c and its value are skipped before rm. -s
        // takes HEAD as a value, so w is the restored path. git mv into the accepted dir yields
        // dir/a.
        assertEquals(
            listOf(Deleted(p("d"), true), Written(p("s"), null), Written(p("w"), null), Moved(p("a"), p("dir/a"))),
            effects(
                "git checkout main; git -c core.x=y rm -r d; git restore --staged --worktree s; " +
                    "git restore -s HEAD w; git mv -k a dir; git status",
            ),
        )
    }

    @Test
    fun `python runs code from -c or stdin, never a script file or module`() {
        // A versioned name still counts as python. A script file or -m module is not followed, a -
        // reads the here-string, and a -c with no code records nothing.
        assertEquals(
            listOf(Written(p("c"), "1"), Written(p("i"), "2")),
            effects(
                "python3.11 -c \"open('c', 'w').write('1')\"; python3 script.py -c \"open('s', 'w')\"; " +
                    "python -m \"open('m', 'w')\"; python3 - <<< \"open('i', 'w').write('2')\"; python3 -c",
            ),
        )
        // python3 - reading a pipe of unknown text cannot be followed, so the report is
        // incomplete.
        assertFalse(EffectsRunner.run("cat x | python3 -", dir, handler).complete)
    }

    @Test
    fun `nested shells run -c scripts and stdin, never a script file`() {
        // -ec is a bundle holding -c. A script file is not read, zsh -x runs its here-string, and
        // dash -c without text records nothing.
        assertEquals(
            listOf(Deleted(p("a")), Deleted(p("b"))),
            effects("bash -ec 'rm a'; sh script.sh; zsh -x <<< 'rm b'; dash -c"),
        )
    }
}
