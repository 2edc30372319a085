/*
 * Modifier element that tracks a compound control's checked value and the node Compose makes for
 * it. The value lives on the element and is changed only through setCompoundValue. create and
 * update both record the current node so that id can report its nodeId.
 */
package com.dynatrace.android.internal.api.compose14.model

import android.annotation.SuppressLint
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import java.util.Objects

@Suppress("ANDROID_LINT_MISSING_INSPECTABLE_MODIFIER")
class DTCompoundModifier(private val roleValue: Int, override val animationDuration: Int = 100) : ModifierNodeElement<DTCompoundNode>(), DTCompoundBaseModifier {

    private var compoundValue = false

    fun setCompoundValue(value: Boolean) {
        compoundValue = value
    }

    @SuppressLint(value = ["ModifierNodeInspectableProperties"])
    var compoundNode: DTCompoundNode? = null

    override fun create() = DTCompoundNode().also { compoundNode = it }

    /**
     * Returns -1 until Compose has created or updated a node for this element.
     */
    override val id get() = compoundNode?.nodeId ?: -1L

    override val value get() = compoundValue

    override val role get() = roleValue

    /**
     * Equality rests only on the current node, so two elements with no node yet compare equal.
     */
    override fun equals(other: Any?) = other is DTCompoundModifier
            && compoundNode == other.compoundNode
    override fun hashCode():Int = Objects.hash(compoundNode, roleValue)

    override fun update(node: DTCompoundNode): DTCompoundNode {
        return node.also {
            compoundNode = node
        }
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "DTCompoundModifier"
        properties["roleValue"] = roleValue
        properties["compoundNode"] = compoundNode
    }
}
