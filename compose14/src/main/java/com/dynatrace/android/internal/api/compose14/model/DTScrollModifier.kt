/*
 * Modifier element that keeps a reference to the layout-info node of a scrollable layout. create
 * and update store the node in referenceNode. Equality, hash and toString are all derived from
 * that node's layoutInfo.
 */
package com.dynatrace.android.internal.api.compose14.model

import android.annotation.SuppressLint
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

@ExperimentalComposeUiApi
class DTScrollModifier : ModifierNodeElement<DTLayoutInfoNode>() {
    @SuppressLint(value = ["ModifierNodeInspectableProperties"])
    var referenceNode: DTLayoutInfoNode? = null
    override fun create() = DTLayoutInfoNode().also { referenceNode = it }
    override fun update(node: DTLayoutInfoNode): DTLayoutInfoNode = node.also { referenceNode = it }
    override fun InspectorInfo.inspectableProperties() {
        name = "DTScrollModifier"
        properties["referenceNode"] = referenceNode
    }

    /**
     * Compares the layoutInfo objects, while hashCode uses only semanticsId. Without a node, both
     * sides are null and the elements are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DTScrollModifier) return false
        return referenceNode?.layoutInfo == other.referenceNode?.layoutInfo
    }

    override fun hashCode(): Int {
        return referenceNode?.layoutInfo?.semanticsId ?: 0
    }

    /**
     * Acts as a single element in modifier chains.
     */
    override fun all(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun any(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun <R> foldIn(initial: R, operation: (R, Modifier.Element) -> R): R = operation(initial, this)

    override fun <R> foldOut(initial: R, operation: (Modifier.Element, R) -> R): R = operation(this, initial)

    override fun toString(): String {
        // Prints the semantics id, or the fallback text when no node or layoutInfo is stored.
        return "DTScrollModifier with reference node layout id: ${referenceNode?.layoutInfo?.semanticsId ?: "No reference"}"
    }
}
