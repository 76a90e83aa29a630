package com.altatix.fileeffects

import java.nio.file.Path

/** What a command line did: the filesystem effects, the paths named, and
 *  whether [effects] is complete — false when the tracker gave up, so some of
 *  the effects may be missing. */
public data class CommandEffects(
    val effects: List<FileEffect>,
    val mentioned: Set<Path>,
    val complete: Boolean = true,
)
