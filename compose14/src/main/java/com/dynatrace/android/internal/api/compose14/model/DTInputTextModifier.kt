/*
 * Modifier element that records the layout-info node of a text input so the input can be
 * identified by its semantics id. create and update both store the current node. Equality and hash
 * rest on that node's layoutInfo semanticsId.
 */
package com.dynatrace.android.internal.api.compose14.model

import android.annotation.SuppressLint
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

@Suppress(names = ["ANDROID_LINT_MISSING_INSPECTABLE_MODIFIER"])
class DTInputTextModifier : ModifierNodeElement<DTLayoutInfoNode>() {
    @SuppressLint(value = ["ModifierNodeInspectableProperties"])
    var compoundNode: DTLayoutInfoNode? = null

    override fun create() = DTLayoutInfoNode().also { compoundNode = it }

    override fun update(node: DTLayoutInfoNode): DTLayoutInfoNode = node.also {
        compoundNode = it
    }

    /**
     * Two elements with no node, or with nodes lacking layoutInfo, compare equal because both ids
     * are null; hashCode then gives 0.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is DTInputTextModifier) return false
        val thisId = this.compoundNode?.layoutInfo?.semanticsId
        val otherId = other.compoundNode?.layoutInfo?.semanticsId
        return thisId == otherId
    }

    override fun hashCode(): Int {
        return this.compoundNode?.layoutInfo?.semanticsId ?: 0
    }

    /**
     * The element counts as a single element: predicates and folds see only this one.
     */
    override fun all(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun any(predicate: (Modifier.Element) -> Boolean): Boolean = predicate(this)

    override fun <R> foldIn(initial: R, operation: (R, Modifier.Element) -> R): R = operation(initial, this)

    override fun <R> foldOut(initial: R, operation: (Modifier.Element, R) -> R): R = operation(this, initial)

    override fun InspectorInfo.inspectableProperties() {
        name = "DTInputTextModifier"
        properties["compoundNode"] = compoundNode
    }
}
