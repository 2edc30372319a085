/*
 * Modifier element that creates a DTLayoutInfoNode and holds the node it created or was last
 * updated with, exposing it to the inspector.
 */
package com.dynatrace.android.internal.api.compose15.model

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import java.util.Objects

internal class DTInputTextModifier :
    ModifierNodeElement<DTLayoutInfoNode>() {
    var compoundNode: DTLayoutInfoNode? = null

    override fun create(): DTLayoutInfoNode {
        compoundNode = DTLayoutInfoNode()
        return compoundNode ?: DTLayoutInfoNode()
    }

    /**
     * Equality and hash both follow the held node, so two modifiers with no node yet are equal and
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        val otherModifier = other as? DTInputTextModifier ?: return false
        return compoundNode == otherModifier.compoundNode
    }

    override fun hashCode(): Int {
        return Objects.hash(compoundNode)
    }

    /**
     * Keeps the reference pointing at the node Compose retains.
     */
    override fun update(node: DTLayoutInfoNode) {
        compoundNode = node
    }

    override fun InspectorInfo.inspectableProperties() {
        name = NODE_NAME
        properties[COMPOUND_NODE_PROPERTY] = compoundNode
    }

    private companion object {
        private const val NODE_NAME = "DTInputTextModifier"
        private const val COMPOUND_NODE_PROPERTY = "compoundNode"
    }
}
