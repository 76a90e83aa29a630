package app.handlers

import org.treesitter.TSNode

/**
 * A node of a tree-sitter syntax tree. Offsets count the UTF-8 bytes of its [SourceText]; two
 * nodes are equal when they are the same tree node.
 */
class SyntaxNode internal constructor(
    private val node: TSNode,
    /** The field this node holds in its parent, or null. */
    val fieldName: String? = null,
) {
    val type: String get() = node.type
    val isExtra: Boolean get() = node.isExtra
    val startOffset: Int get() = node.startByte
    val endOffset: Int get() = node.endByte

    /** The named children, in source order. */
    val children: List<SyntaxNode> by lazy {
        (0 until node.childCount).mapNotNull { index ->
            node.getChild(index).takeIf { it.isNamed }?.let { SyntaxNode(it, node.getFieldNameForChild(index)) }
        }
    }

    /** The child in [field], or null. */
    fun child(field: String): SyntaxNode? =
        node.getChildByFieldName(field).takeUnless { it.isNull }?.let { SyntaxNode(it, field) }

    fun childrenByField(field: String): List<SyntaxNode> = children.filter { it.fieldName == field }

    fun findChildOfType(type: String): SyntaxNode? = children.firstOrNull { it.type == type }

    /** Every named node below this one, depth first. */
    fun descendants(): Sequence<SyntaxNode> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }

    override fun equals(other: Any?): Boolean = other is SyntaxNode && other.node == node

    override fun hashCode(): Int = node.hashCode()
}
