/*
 * Keeps the older masking modifier name working by delegating to dtMask(), with a deprecation
 * warning.
 */
package com.dynatrace.android.internal.api.compose.model

import androidx.compose.ui.Modifier
import com.dynatrace.agent.compose.api.dtMask
import kotlin.DeprecationLevel

@Deprecated(
    "As of version 8.333, use dtMask() instead",
    ReplaceWith("dtMask()"),
    level = DeprecationLevel.WARNING,
)
fun Modifier.dynatraceSessionReplayMasked(): Modifier {
    return dtMask()
}
