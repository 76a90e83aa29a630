/*
 * Defines how paths are described and accepted; DEFAULT returns null from describe and false from
 * accepts for every path.
 */
package app.handlers

import java.nio.file.Path

interface PathHandler {
    fun describe(path: Path): String?

    fun accepts(path: Path): Boolean

    companion object {
        val DEFAULT: PathHandler = object : PathHandler {
            override fun describe(path: Path): String? = null
            override fun accepts(path: Path): Boolean = false
        }
    }
}
