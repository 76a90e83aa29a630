/*
 * Rebuilds the literal text of a Python string or f-string node from its source bytes, or returns
 * null when that text cannot be fixed statically. formatFString copies the literal segments
 * between interpolations through sliceText and unescape. It inserts each expression's value as
 * produced by the caller's formatValue callback. Bytes prefixes, format specifiers, conversions,
 * unsupported values and bad escapes all yield null.
 */
package app.handlers

import com.altatix.fileeffects.python.PyValue

internal object FStringFormatter {

    fun formatFString(source: SourceText, node: SyntaxNode, formatValue: (SyntaxNode) -> PyValue?): String? {
        val stringStart = node.findChildOfType("string_start") ?: return null
        val stringEnd = node.findChildOfType("string_end") ?: return null
        // The string prefix is everything before the opening quote, e.g. "rf" in rf"...".
        val prefix = source.textOf(stringStart)
            .takeWhile { it != '\'' && it != '"' }
            .lowercase()
        // A bytes literal has no String value, so it is rejected outright.
        if (prefix.contains('b')) return null
        val isRaw = 'r' in prefix
        val isFString = 'f' in prefix
        val result = StringBuilder()
        // cursor is a byte offset into source marking the end of the text already appended;
        // sliceText reads source.bytes with it.
        var cursor = stringStart.endOffset

        // Interpolations are sorted by start offset so that literal gaps and values are appended
        // in source order and cursor only moves forward.
        node.children
            .filter { it.type == "interpolation" }
            .sortedWith(StartOffsetComparator())
            .forEach { interpolation ->
                if (interpolation.startOffset > cursor) {
                    result.append(sliceText(source, cursor, interpolation.startOffset, isRaw, isFString) ?: return null)
                }
                // A conversion such as !r or a spec such as :>5 would change the text, so these
                // are not evaluated.
                if (interpolation.children.any { it.type == "format_specifier" || it.type == "type_conversion" }) {
                    return null
                }
                val expression = interpolation.child("expression") ?: interpolation.children.firstOrNull()
                    ?: return null
                val value = formatValue(expression)
                // Only strings, numbers and paths have a known text form; any other value,
                // including null from formatValue, aborts the whole result.
                val str = when (value) {
                    is PyValue.Str -> value.value
                    is PyValue.Num -> value.value
                    is PyValue.PathValue -> value.value
                    else -> return null
                }
                result.append(str)
                cursor = interpolation.endOffset
            }

        if (stringEnd.startOffset > cursor) {
            result.append(sliceText(source, cursor, stringEnd.startOffset, isRaw, isFString) ?: return null)
        }
        return result.toString()
    }

    private fun sliceText(source: SourceText, start: Int, end: Int, isRaw: Boolean, isFString: Boolean): String? {
        // Offsets count bytes, not chars, so the slice is decoded from raw UTF-8 to keep
        // multi-byte characters intact.
        var text = String(source.bytes, start, end - start, Charsets.UTF_8)
        if (isFString) {
            // Doubled braces in f-strings stand for literal braces.
            text = text.replace("{{", "{").replace("}}", "}")
        }
        return if (isRaw) text else unescape(text)
    }

    fun unescape(value: String): String? {
        // Fast path: with no backslash there is nothing to decode.
        if ('\\' !in value) return value
        val result = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val char = value[i]
            // A lone backslash at the very end is copied unchanged.
            if (char != '\\' || i + 1 >= value.length) {
                result.append(char)
                i++
                continue
            }
            val escaped = value[i + 1]
            i += 2
            // i now points past the escape letter; octal restarts at i - 1 so the first digit
            // counts, e.g. "\101" parses 101 in base 8 = 65, 'A'. Unknown escapes keep their
            // backslash and \N gives null.
            when (escaped) {
                'a' -> result.append('\u0007')
                'b' -> result.append('\b')
                't' -> result.append('\t')
                'n' -> result.append('\n')
                'r' -> result.append('\r')
                'f' -> result.append('\u000C')
                'v' -> result.append('\u000B')
                '\\' -> result.append('\\')
                '\'' -> result.append('\'')
                '"' -> result.append('"')
                '\n' -> {}
                'x' -> i = parseEscapeCode(value, i, 2, 2, 16, result) ?: return null
                'u' -> i = parseEscapeCode(value, i, 4, 4, 16, result) ?: return null
                'U' -> i = parseEscapeCode(value, i, 8, 8, 16, result) ?: return null
                'N' -> return null
                in '0'..'7' -> i = parseEscapeCode(value, i - 1, 1, 3, 8, result) ?: return null
                else -> result.append('\\').append(escaped)
            }
        }
        return result.toString()
    }

    private fun parseEscapeCode(value: String, start: Int, minLength: Int, maxLength: Int, radix: Int, result: StringBuilder): Int? {
        var i = start
        // Consumes at most maxLength digits and stops at the first non-digit.
        while (i < value.length && i - start < maxLength && Character.digit(value[i], radix) >= 0) {
            i++
        }
        // Too few digits, e.g. "\x4" with one hex digit against minLength 2, makes the escape
        // invalid.
        if (i - start < minLength) return null
        val codepoint = value.substring(start, i).toInt(radix)
        // Rejects \U values above the Unicode maximum.
        if (!Character.isValidCodePoint(codepoint)) return null
        result.appendCodePoint(codepoint)
        // Returns the index just past the consumed digits, so unescape continues from there.
        return i
    }
}
