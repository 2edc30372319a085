/*
 * A rectangle to cover on a screenshot and its ARGB fill color, which is opaque black unless
 * given.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Color
import android.graphics.Rect

data class MaskedArea(
    val rect: Rect,
    val color: Int = DEFAULT_COLOR
) {
    companion object {
        const val DEFAULT_COLOR = Color.BLACK
    }
}
