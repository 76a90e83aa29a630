package app.handlers

import org.treesitter.TSTree

/** Parsed source: its UTF-8 [bytes] and its syntax tree, kept alive while its nodes are in use. */
class SourceText internal constructor(private val tree: TSTree, val bytes: ByteArray) {
    val root: SyntaxNode = SyntaxNode(tree.rootNode)

    fun textOf(node: SyntaxNode): String =
        String(bytes, node.startOffset, node.endOffset - node.startOffset, Charsets.UTF_8)

    /** True when the parser had to recover from a syntax error anywhere in the tree. */
    fun hasError(): Boolean = tree.rootNode.hasError()
}
