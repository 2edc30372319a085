/*
 * Asks the provider for a native view's masked areas, optionally using the captured bitmap, and
 * fills them on the canvas; when there are no areas, the canvas stays untouched.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

class NativeMaskingHandler(
    private val maskingAreasProvider: NativeMaskingAreasProvider
) : MaskingHandler<View>() {
    override fun mask(view: View, canvas: Canvas, bitmap: Bitmap?) {
        val maskedAreas = maskingAreasProvider.getMaskedAreas(view, bitmap)
        if (maskedAreas.isNotEmpty()) {
            canvas.mask(maskedAreas)
        }
    }
}
