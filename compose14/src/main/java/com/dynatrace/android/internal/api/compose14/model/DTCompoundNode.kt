package com.dynatrace.android.internal.api.compose14.model

/**
 * Node of [DTCompoundModifier]; its nodeId identifies the compound button.
 */
class DTCompoundNode : DTModifierNode()
