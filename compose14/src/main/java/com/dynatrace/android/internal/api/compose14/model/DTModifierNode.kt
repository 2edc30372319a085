package com.dynatrace.android.internal.api.compose14.model

import androidx.compose.ui.Modifier

import java.util.UUID

open class DTModifierNode : Modifier.Node() {
    /**
     * Overwritten when an id is carried over from a previous node.
     */
    var nodeId = generateID()

    // non-negative id taken from a random UUID
    private fun generateID(): Long = UUID.randomUUID().mostSignificantBits and (Long.MAX_VALUE)
}
