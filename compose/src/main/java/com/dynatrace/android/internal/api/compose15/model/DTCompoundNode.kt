package com.dynatrace.android.internal.api.compose15.model

/**
 * Node of [DTCompoundModifier]; its nodeId identifies the compound button.
 */
internal class DTCompoundNode : DTModifierNode()
