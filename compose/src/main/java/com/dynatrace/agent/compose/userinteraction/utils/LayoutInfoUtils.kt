package com.dynatrace.agent.compose.userinteraction.utils

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.model.DTMaskingModifier

/**
 * True when the layout carries the masking modifier (Modifier.dynatraceSessionReplayMasked()).
 */
internal fun LayoutInfo.isMasked(): Boolean = try {
    getModifierInfo().any { it.modifier is DTMaskingModifier }
} catch (ignore: Exception) {
    false
}
