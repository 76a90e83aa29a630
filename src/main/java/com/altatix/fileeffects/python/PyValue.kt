/*
 * Models Python values as literals, sequences, paths, open() requests, functions, classes and
 * instances, with Unknown for anything not determined.
 */
package com.altatix.fileeffects.python

import app.handlers.SyntaxNode
import java.nio.file.Path

internal sealed interface PyValue {
    data class Str(val value: String) : PyValue
    data class Num(val value: Long) : PyValue
    data class Bool(val value: Boolean) : PyValue
    data class Seq(val items: List<PyValue>) : PyValue
    data class PathValue(val value: String) : PyValue

    class OpenRequest(
        val path: Path,
        val mode: String,
        val sure: Boolean,
    ) : PyValue {
        /**
         * This is mutable state of an open handle: the collected text, and whether it was closed
         * or flushed.
         */
        var buffer: StringBuilder? = StringBuilder()
        var closed: Boolean = false
        var flushed: Boolean = false

        /**
         * Mode "r+" counts as writing because of '+', while plain "r" or "rb" does not.
         */
        val isWriteMode: Boolean
            get() = mode.contains('w') || mode.contains('x') || mode.contains('a') || mode.contains('+')
    }

    class FunctionValue(val node: SyntaxNode) : PyValue

    class ClassValue(val entries: Map<String, PyValue>) : PyValue

    class Instance(val cls: ClassValue) : PyValue {
        val values = HashMap<String, PyValue>()
    }

    data object Unknown : PyValue
}
