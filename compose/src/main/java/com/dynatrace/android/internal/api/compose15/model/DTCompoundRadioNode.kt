/*
 * Adds a selection flag and an update callback to the inherited id.
 */
package com.dynatrace.android.internal.api.compose15.model

internal class DTCompoundRadioNode : DTModifierNode() {
    var compoundValue = false
    var onUpdate: () -> Unit = {}
}
