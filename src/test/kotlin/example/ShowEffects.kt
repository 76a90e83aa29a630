package example

import app.handlers.EffectsRunner
import app.handlers.PathHandler
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Answers from the real disk: a regular file's text, and whether a path is an existing directory. */
object DiskPaths : PathHandler {
    override fun describe(path: Path): String? =
        try {
            if (Files.isRegularFile(path)) Files.readString(path) else null
        } catch (_: IOException) {
            null
        }

    override fun accepts(path: Path): Boolean = Files.isDirectory(path)
}

/** Prints what a shell command line would do to the files under a working folder, without running it. */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: ShowEffects '<command line>' <working folder>" }
    val result = EffectsRunner.run(args[0], Path.of(args[1]).toAbsolutePath(), DiskPaths)
    result.effects.forEach { println(it.toString().replace("\n", "\\n")) }
    println("mentioned: ${result.mentioned.joinToString(", ")}")
    println("complete: ${result.complete}")
}
