/*
 * Modifier element that tracks the layout-info node of a table and reports its recompositions.
 * create stores the first node. Each update first passes the node's layoutInfo, when present, to
 * InstrumentorComposeApi.onRecomposedTable, then makes the node current. Equality compares
 * layoutInfo and hashing uses its semanticsId.
 */
package com.dynatrace.android.internal.api.compose14.model

import android.annotation.SuppressLint
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi

internal class DTTableModifier : ModifierNodeElement<DTLayoutInfoNode>() {
    @SuppressLint(value = ["ModifierNodeInspectableProperties"])
    var currentNode: DTLayoutInfoNode? = null
    override fun create() = DTLayoutInfoNode().also {
        currentNode = it
    }

    override fun update(node: DTLayoutInfoNode): DTLayoutInfoNode {
        // A node without layoutInfo is not reported but still becomes current.
        node.layoutInfo?.let {
            InstrumentorComposeApi.onRecomposedTable(it)
        }
        return node.also {
            currentNode = it
        }
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "DTTableModifier"
        properties["currentNode"] = currentNode
    }

    /**
     * With no current node on either side the elements compare equal, and hashCode returns 0.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DTTableModifier) return false
        return currentNode?.layoutInfo == other.currentNode?.layoutInfo
    }

    override fun hashCode(): Int {
        return currentNode?.layoutInfo?.semanticsId ?: 0
    }

    /**
     * Predicates and folds see this modifier as a single element.
     */
    override fun all(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun any(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun <R> foldIn(initial: R, operation: (R, Modifier.Element) -> R): R = operation(initial, this)

    override fun <R> foldOut(initial: R, operation: (Modifier.Element, R) -> R): R = operation(this, initial)

    override fun toString(): String {
        return "DTTableModifier with node: ${currentNode?.layoutInfo?.semanticsId ?: "No node"}"
    }
}
