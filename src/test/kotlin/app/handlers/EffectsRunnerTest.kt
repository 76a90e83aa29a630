/*
 * Runs whole command lines through EffectsRunner against a temporary folder read by DiskPaths, so
 * real directories and file texts shape the results. Each test checks the ordered effect list; the
 * last one also checks complete and mentioned.
 */
package app.handlers

import com.altatix.fileeffects.FileEffect.Copied
import com.altatix.fileeffects.FileEffect.Deleted
import com.altatix.fileeffects.FileEffect.Moved
import com.altatix.fileeffects.FileEffect.Written
import example.DiskPaths
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** One test a job, each through EffectsRunner.run with a PathHandler over a temporary folder. */
class EffectsRunnerTest {
    @TempDir
    lateinit var dir: Path

    private fun run(command: String) = EffectsRunner.run(command, dir, DiskPaths)

    private fun p(name: String): Path = dir.resolve(name)

    @Test
    fun `a cd changes where later commands write and delete`() {
        // With no working directory the absolute cd supplies one. The booleans mark the write sure
        // and the delete both recursive and sure.
        val result = EffectsRunner.run("cd /tmp/w && echo hi > a.txt; rm -r old", null, PathHandler.DEFAULT)
        assertEquals(
            listOf(Written(Path.of("/tmp/w/a.txt"), "hi\n", true), Deleted(Path.of("/tmp/w/old"), true, true)),
            result.effects,
        )
        assertTrue(result.complete)
    }

    @Test
    fun `file commands`() {
        // dest must exist for DiskPaths to accept it as a directory, and the text of f.txt lets
        // tee -a produce known content.
        Files.createDirectory(p("dest"))
        Files.writeString(p("f.txt"), "x\n")
        val result = run(
            "rm -rf build; cp a.txt b.txt; mv b.txt dest; cp -t dest x y; mv -T q dest; unlink u; " +
                "sed -i 's/a/b/' f1 f2; perl -pi -e 's/x/y/' g; tee -a f.txt <<< more; cp lonely",
        )
        // mv -T keeps dest as the literal target, and cp with a single operand records nothing.
        assertEquals(
            listOf(
                Deleted(p("build"), true), Copied(p("a.txt"), p("b.txt")), Moved(p("b.txt"), p("dest/b.txt")),
                Copied(p("x"), p("dest/x")), Copied(p("y"), p("dest/y")), Moved(p("q"), p("dest")), Deleted(p("u")),
                Written(p("f1"), null), Written(p("f2"), null), Written(p("g"), null), Written(p("f.txt"), "x\nmore\n"),
            ),
            result.effects,
        )
    }

    @Test
    fun `redirections write what the command prints`() {
        Files.writeString(p("f.txt"), "x\n")
        Files.writeString(p("a.txt"), "A\n")
        // Order matters: cat reads f.txt after echo has appended to it, so c.txt gets A\n followed
        // by x\na\n. Writes to stderr and the loop and if bodies give null, /dev/null gives
        // nothing, and the quoted heredoc keeps $value literally.
        val result = run(
            "echo a >> f.txt; printf hello > p.txt; cat a.txt - < f.txt > c.txt; rm z 2> err.log; echo gone > /dev/null\n" +
                "cat <<'EOF' > conf.ini\nkey=\$value\nEOF\n" +
                "for f in a; do echo \$f; done > loop.txt; if true; then echo y; fi > if.txt",
        )
        assertEquals(
            listOf(
                Written(p("f.txt"), "x\na\n"), Written(p("p.txt"), "hello"), Written(p("c.txt"), "A\nx\na\n"),
                Deleted(p("z")), Written(p("err.log"), null), Written(p("conf.ini"), "key=\$value\n"),
                Written(p("loop.txt"), null), Written(p("if.txt"), null),
            ),
            result.effects,
        )
    }

    @Test
    fun `shell state and control flow`() {
        // sub need not exist on disk. X and each loop value expand into both the file name and the
        // echoed text.
        assertEquals(
            listOf(Written(p("sub/out-a.txt"), "a\n"), Written(p("sub/out-b.txt"), "b\n")),
            run("cd sub && X=out; for f in a b; do echo \$f > \"\$X-\$f.txt\"; done").effects,
        )
        // The subshell's cd does not leak to rm k. After popd the directory is unknown, so rm lost
        // records nothing until cd returns to the temp folder. sudo, env and nohup are peeled off,
        // while bash -c, eval and sh with a here-string run their text.
        assertEquals(
            listOf(
                Deleted(Path.of("/opt/g")), Deleted(p("k")), Deleted(p("h"), sure = false), Deleted(Path.of("/srv/p")),
                Deleted(p("s1")), Deleted(p("s2")), Deleted(p("s3")), Deleted(p("q.txt")), Deleted(p("e.txt")), Deleted(p("s.txt")),
            ),
            run(
                "(cd /opt; rm g); rm k; false || rm h; pushd /srv; rm p; popd; rm lost\n" +
                    "cd ${dir}; sudo rm s1; env A=1 rm s2; nohup rm s3; bash -c \"rm q.txt\"; eval rm e.txt; sh <<< \"rm s.txt\"",
            ).effects,
        )
    }

    @Test
    fun git() {
        val result = run(
            "git -C sub checkout -- a.txt; git rm -r --cached x; git rm old.txt; git mv a b; git restore --staged s; git restore w",
        )
        // -C sub moves the checkout into sub. rm --cached and restore --staged record nothing.
        assertEquals(
            listOf(Written(p("sub/a.txt"), null), Deleted(p("old.txt")), Moved(p("a"), p("b")), Written(p("w"), null)),
            result.effects,
        )
    }

    @Test
    fun python() {
        Files.createDirectory(p("dest"))
        // The / operator on Path joins data and x.txt before write_text.
        assertEquals(
            listOf(Written(p("data/x.txt"), "abc")),
            run("python3 -c \"from pathlib import Path; p = Path('data') / 'x.txt'; p.write_text('abc')\"").effects,
        )
        val script = """
            import os, shutil, subprocess, sys
            if sys.argv:
                open('maybe.txt', 'w').write('m')
            def save(name, text):
                with open(name, 'w') as f:
                    print(text, 1, file=f)
            for n in ['a', 'b']:
                save(f'{n}.out', n)
            shutil.rmtree('build')
            shutil.copy('a.txt', 'dest')
            os.chdir('sub')
            os.remove('r.txt')
            subprocess.run(['rm', 'x.txt'])
            os.system('echo hi > sh.txt')
        """.trimIndent()
        // Traced: the sys.argv branch makes maybe.txt unsure. Each save call writes print's text,
        // a space, 1 and a newline. The copy into the existing dest keeps its name. After chdir,
        // os.remove, the rm run by subprocess and the os.system shell line all resolve under sub.
        assertEquals(
            listOf(
                Written(p("maybe.txt"), "m", false), Written(p("a.out"), "a 1\n"), Written(p("b.out"), "b 1\n"),
                Deleted(p("build"), true), Copied(p("a.txt"), p("dest/a.txt")), Deleted(p("sub/r.txt")),
                Deleted(p("sub/x.txt")), Written(p("sub/sh.txt"), "hi\n"),
            ),
            run("python3 <<'PY'\n$script\nPY\n").effects,
        )
    }

    @Test
    fun `completeness and mentions`() {
        // An unterminated $(, a python reading a pipe, and open with an unknown name each leave
        // the report incomplete.
        assertFalse(run("echo \$(").complete)
        assertFalse(run("cat x | python3").complete)
        assertFalse(run("python3 -c \"open(name, 'w')\"").complete)
        val result = run("cat notes.txt > out.txt")
        assertTrue(result.complete)
        // mentioned holds both the file read and the file written.
        assertEquals(setOf(p("notes.txt"), p("out.txt")), result.mentioned)
    }
}
