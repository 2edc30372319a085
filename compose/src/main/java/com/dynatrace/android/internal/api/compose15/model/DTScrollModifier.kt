/*
 * Modifier element that creates a DTLayoutInfoNode, keeps a reference to it, and identifies itself
 * by that node's layoutInfo. Equality compares the layoutInfo, while hash and toString read its
 * semanticsId. When a modifier chain is traversed, the modifier presents itself as a single
 * element.
 */
package com.dynatrace.android.internal.api.compose15.model

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class DTScrollModifier : ModifierNodeElement<DTLayoutInfoNode>() {
    var referenceNode: DTLayoutInfoNode? = null

    override fun create(): DTLayoutInfoNode {
        referenceNode = DTLayoutInfoNode()
        return referenceNode ?: DTLayoutInfoNode()
    }

    override fun update(node: DTLayoutInfoNode) {
        referenceNode = node
    }

    override fun InspectorInfo.inspectableProperties() {
        name = NODE_NAME
        properties[REFERENCE_NODE_PROPERTY] = referenceNode
    }

    /**
     * Modifiers without a node, or whose nodes lack layoutInfo, compare equal and hash to 0.
     */
    override fun equals(other: Any?): Boolean {
        val otherModifier = other as? DTScrollModifier ?: return false
        return referenceNode?.layoutInfo == otherModifier.referenceNode?.layoutInfo
    }

    override fun hashCode(): Int {

        return referenceNode?.layoutInfo?.semanticsId ?: 0
    }

    /**
     * Each traversal sees only this element: all and any apply the predicate once, and foldIn(0) {
     * n, _ -> n + 1 } returns 1.
     */
    override fun all(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun any(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun <R> foldIn(initial: R, operation: (R, Modifier.Element) -> R): R = operation(initial, this)

    override fun <R> foldOut(initial: R, operation: (Modifier.Element, R) -> R): R = operation(this, initial)

    override fun toString(): String {
        return "DTScrollModifier with reference node layout id: " + if (referenceNode?.layoutInfo != null) {
            referenceNode?.layoutInfo?.semanticsId
        } else "No reference"
    }

    private companion object {
        private const val NODE_NAME = "DTScrollModifier"
        private const val REFERENCE_NODE_PROPERTY = "referenceNode"
    }
}
