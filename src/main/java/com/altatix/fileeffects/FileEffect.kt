package com.altatix.fileeffects

import java.nio.file.Path

/**
 * One filesystem effect a command line had on the host machine — something it wrote,
 * removed, moved or copied.
 */
public sealed interface FileEffect {
    /** The affected path for which this effect applies. */
    public val path: Path

    /** False when the effect is not certain. */
    public val sure: Boolean

    /** [path] was written; [text] is its new content, or null when not known. */
    public data class Written(
        override val path: Path,
        val text: String?,
        override val sure: Boolean = true,
    ) : FileEffect

    /** [path] was removed; [recursive] when everything below it went too. */
    public data class Deleted(
        override val path: Path,
        val recursive: Boolean = false,
        override val sure: Boolean = true,
    ) : FileEffect

    /** [from] was moved to [path]. */
    public data class Moved(
        val from: Path,
        override val path: Path,
        override val sure: Boolean = true,
    ) : FileEffect

    /** [from] was copied to [path]. */
    public data class Copied(
        val from: Path,
        override val path: Path,
        override val sure: Boolean = true,
    ) : FileEffect
}
