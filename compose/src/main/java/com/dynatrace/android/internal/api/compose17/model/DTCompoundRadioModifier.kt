/*
 * Radio-button modifier element whose checked value lives on its node rather than on the element,
 * so the value moves with the node when update() carries it over. Reading id or value makes a node
 * if none is held.
 */
package com.dynatrace.android.internal.api.compose17.model

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi

import java.util.Objects

/**
 * Modifier for radio buttons. On update() the id and value of the previous node are carried over
 * to the new node, so the compound keeps its identity between recompositions.
 */
internal class DTCompoundRadioModifier(
    private val roleValue: Int,
    override val animationDuration: Int = 100
) :
    ModifierNodeElement<DTCompoundRadioNode>(), DTCompoundBaseModifier {
    var compoundNode: DTCompoundRadioNode? = null

    /**
     * Returns the node already held; a new one is made only when none is held.
     */
    override fun create(): DTCompoundRadioNode {
        return compoundNode ?: DTCompoundRadioNode()
    }

    /**
     * Does nothing while no node is held.
     */
    fun setOnUpdate(onUpdate: () -> Unit) {
        compoundNode?.onUpdate = onUpdate
    }

    override val id: Long
        get() {
            // The first read stores a node, so later reads return the same id.
            compoundNode = create()
            return compoundNode?.nodeId ?: -1
        }

    /**
     * Without a node, reads give false and writes are dropped.
     */
    var compoundValue: Boolean
        get() = compoundNode?.compoundValue ?: false
        set(value) {
            compoundNode?.compoundValue = value
        }

    override val value: Boolean
        get() {
            compoundNode = create()
            return compoundNode?.compoundValue ?: false
        }

    override fun equals(other: Any?): Boolean {
        val otherModifier = other as? DTCompoundRadioModifier ?: return false
        return compoundNode == otherModifier.compoundNode
    }

    override fun hashCode(): Int {
        return Objects.hash(compoundNode)
    }

    override fun update(node: DTCompoundRadioNode) {
        val previousCompoundNode = compoundNode

        if (previousCompoundNode != null) {
            // The ids are reported before the new node's id is overwritten. Example: new node 7
            // and previous node 3 report (7, 3), after which the node's id is 3.
            InstrumentorComposeApi.onCompoundIdUpdate(
                node.nodeId,
                previousCompoundNode.nodeId
            )
            node.compoundValue = previousCompoundNode.compoundValue
            node.nodeId = previousCompoundNode.nodeId
        }
        compoundNode = node
        // Runs last, once the node holds the carried-over id and value and has been stored.
        node.onUpdate()
    }

    override fun InspectorInfo.inspectableProperties() {
        name = NODE_NAME
        properties[ROLE_PROPERTY] = roleValue
        properties[COMPOUND_NODE_PROPERTY] = compoundNode
    }

    private companion object {
        private const val NODE_NAME = "DTCompoundRadioModifier"
        private const val ROLE_PROPERTY = "roleValue"
        private const val COMPOUND_NODE_PROPERTY = "compoundNode"
    }
}
