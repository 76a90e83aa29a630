/*
 * Orders syntax nodes by ascending start offset.
 */
package app.handlers

internal class StartOffsetComparator : Comparator<SyntaxNode> {
    override fun compare(a: SyntaxNode, b: SyntaxNode): Int {
        return a.startOffset.compareTo(b.startOffset)
    }
}
