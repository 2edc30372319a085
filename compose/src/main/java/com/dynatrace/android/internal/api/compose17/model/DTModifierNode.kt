package com.dynatrace.android.internal.api.compose17.model

import androidx.compose.ui.Modifier

import java.util.UUID

/**
 * Every new node gets a new random id. [DTCompoundRadioModifier.update] carries the id of the
 * previous node over to the new node.
 */
internal open class DTModifierNode : Modifier.Node() {
    /**
     * Random per node, but may be overwritten to keep identity across nodes.
     */
    var nodeId: Long = generateID()

    private fun generateID(): Long {
        val id = UUID.randomUUID().mostSignificantBits // Get the most significant bits from the UUID
        // Non-negative ids never collide with the -1 meaning no node. For example, -1 becomes
        // Long.MAX_VALUE.
        return id and Long.MAX_VALUE // Ensure it's a non-negative number
    }
}
