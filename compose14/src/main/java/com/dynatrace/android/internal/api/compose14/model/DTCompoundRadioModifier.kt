/*
 * Modifier element for radio-style controls whose checked value and id live on the node rather
 * than on the element. create reuses the stored node when there is one. Reading id or value stores
 * a node first, so the element holds one even before Compose asks for it. On update, the new node
 * takes over the previous node's id and value. Its onUpdate callback then runs when the value
 * changed or when there was no previous node.
 */
package com.dynatrace.android.internal.api.compose14.model

import android.annotation.SuppressLint
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi

import java.util.Objects

@Suppress(names = ["ANDROID_LINT_MISSING_INSPECTABLE_MODIFIER"])
class DTCompoundRadioModifier(private val roleValue: Int, override val animationDuration: Int = 100) : ModifierNodeElement<DTCompoundRadioNode>(), DTCompoundBaseModifier {

    @SuppressLint(value = ["ModifierNodeInspectableProperties"])
    var compoundNode: DTCompoundRadioNode? = null

    override fun create(): DTCompoundRadioNode = compoundNode ?: DTCompoundRadioNode()

    /**
     * Only reaches a node that is already stored; with none, the callback is dropped.
     */
    fun setOnUpdate(onUpdate: () -> Unit) {
        compoundNode?.onUpdate = onUpdate
    }

    override val id: Long
        get() {
            compoundNode = create()
            return compoundNode?.nodeId ?: -1L
        }

    fun setCompoundValue(value: Boolean) {
        compoundNode?.compoundValue = value
    }

    override val value: Boolean
        get() {
            compoundNode = create()
            return compoundNode?.compoundValue ?: false
        }

    override val role get() = roleValue

    override fun equals(other: Any?) = other is DTCompoundRadioModifier
            && compoundNode == other.compoundNode

    override fun hashCode(): Int = Objects.hash(compoundNode, roleValue)

    override fun update(node: DTCompoundRadioNode): DTCompoundRadioNode {
        // Stays true when there is no previous node, so the first update always runs onUpdate.
        var needUpdate = true

        compoundNode?.let { available ->
            // carry id and value over from the previous node
            InstrumentorComposeApi.onCompoundIdUpdate(node.nodeId, available.nodeId)
            node.run {
                // get state from previous node
                needUpdate = compoundValue != available.compoundValue
                compoundValue = available.compoundValue
                nodeId = available.nodeId
            }
        }
        // set new node as current one
        compoundNode = node
        if (needUpdate) node.onUpdate()

        return node
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "DTCompoundRadioModifier"
        properties["roleValue"] = roleValue
        properties["compoundNode"] = compoundNode
    }
}
