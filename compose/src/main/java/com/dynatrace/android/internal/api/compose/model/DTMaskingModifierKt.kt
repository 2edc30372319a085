/*
 * Adds a Modifier extension that appends a new DTMaskingModifier to the receiver's chain through
 * then.
 */
@file:JvmName("DTMaskingModifierKt")

package com.dynatrace.android.internal.api.compose.model

import androidx.compose.ui.Modifier

@Suppress("ModifierClickableOrder")
public fun Modifier.dynatraceSessionReplayMasked(): Modifier = then(DTMaskingModifier())
