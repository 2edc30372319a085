/*
 * Modifier element that creates a DTLayoutInfoNode and reports every update() whose node carries
 * layoutInfo through InstrumentorComposeApi.onRecomposedTable. Identity follows the held node's
 * layoutInfo, as in the scroll modifier. Chain traversal treats it as one element.
 */
package com.dynatrace.android.internal.api.compose15.model

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi

internal class DTTableModifier : ModifierNodeElement<DTLayoutInfoNode>() {
    var currentNode: DTLayoutInfoNode? = null

    override fun create(): DTLayoutInfoNode {
        currentNode = DTLayoutInfoNode()
        return currentNode ?: DTLayoutInfoNode()
    }

    /**
     * Reports before replacing currentNode, and only when the incoming node has layoutInfo; a node
     * whose layoutInfo is still null is stored without a report.
     */
    override fun update(node: DTLayoutInfoNode) {
        node.layoutInfo?.let { InstrumentorComposeApi.onRecomposedTable(it) }
        currentNode = node
    }

    override fun InspectorInfo.inspectableProperties() {
        name = NODE_NAME
        properties[CURRENT_NODE_PROPERTY] = currentNode
    }

    /**
     * Modifiers without a node, or whose nodes lack layoutInfo, compare equal and hash to 0.
     */
    override fun equals(other: Any?): Boolean {
        val otherModifier = other as? DTTableModifier ?: return false
        return currentNode?.layoutInfo == otherModifier.currentNode?.layoutInfo
    }

    override fun hashCode(): Int {
        return currentNode?.layoutInfo?.semanticsId ?: 0
    }

    override fun all(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun any(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun <R> foldIn(initial: R, operation: (R, Modifier.Element) -> R): R = operation(initial, this)

    override fun <R> foldOut(initial: R, operation: (Modifier.Element, R) -> R): R = operation(this, initial)

    /**
     * Prints the semanticsId, or "No node" when there is no layoutInfo.
     */
    override fun toString(): String {
        return "DTTableModifier with node: " + if (currentNode?.layoutInfo != null) {
            currentNode?.layoutInfo?.semanticsId
        } else "No node"
    }

    private companion object {
        private const val NODE_NAME = "DTTableModifier"
        private const val CURRENT_NODE_PROPERTY = "currentNode"
    }
}
