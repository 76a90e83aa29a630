package app.handlers

/**
 * Orders nodes by start offset only; nodes at the same offset compare equal.
 */
internal class StartOffsetComparator : Comparator<ParseNode> {
    override fun compare(a: ParseNode, b: ParseNode): Int {
        return a.startOffset.compareTo(b.startOffset)
    }
}
