/*
 * Compose modifier element that creates a DTCompoundNode and remembers the node it created or was
 * last updated with. id is read from that node, while value is read from a flag set from outside.
 * Role and animation duration are fixed at construction.
 */
package com.dynatrace.android.internal.api.compose15.model

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import java.util.Objects

/**
 * Modifier element that keeps track of the compound node it created or was updated with.
 */
internal class DTCompoundModifier(
    private val roleValue: Int,
    override val animationDuration: Int = 100
) :
    ModifierNodeElement<DTCompoundNode>(), DTCompoundBaseModifier {
    /**
     * Set by callers; it is not part of equals or hashCode.
     */
    var compoundValue = false
    var compoundNode: DTCompoundNode? = null

    override fun create(): DTCompoundNode {
        compoundNode = DTCompoundNode()
        return compoundNode ?: DTCompoundNode()
    }

    /**
     * Reads -1 until create() or update() has supplied a node.
     */
    override val id: Long
        get() = compoundNode?.nodeId ?: -1

    override val value: Boolean
        get() = compoundValue

    override val role: Int
        get() = roleValue

    /**
     * Compares the held nodes only, so two modifiers with no node yet are equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherModifier = other as? DTCompoundModifier ?: return false
        return compoundNode == otherModifier.compoundNode
    }

    override fun hashCode(): Int {
        return Objects.hash(compoundNode, roleValue)
    }

    override fun update(node: DTCompoundNode) {
        compoundNode = node
    }

    override fun InspectorInfo.inspectableProperties() {
        name = NODE_NAME
        properties[ROLE_VALUE_PROPERTY] = roleValue
        properties[COMPOUND_NODE_PROPERTY] = compoundNode
    }

    private companion object {
        private const val NODE_NAME = "DTCompoundModifier"
        private const val ROLE_VALUE_PROPERTY = "roleValue"
        private const val COMPOUND_NODE_PROPERTY = "compoundNode"
    }
}
