/*
 * Modifier node holding a checked value and a callback run when update changes it.
 */
package com.dynatrace.android.internal.api.compose14.model

class DTCompoundRadioNode : DTModifierNode() {
    var compoundValue = false
    var onUpdate : () -> Unit = {}
}
