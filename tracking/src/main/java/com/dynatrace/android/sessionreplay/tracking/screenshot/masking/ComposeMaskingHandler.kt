/*
 * Paints the given Compose masked areas onto the canvas in the default color.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Canvas

class ComposeMaskingHandler: MaskingHandler<List<MaskedArea>>() {
    override fun mask(maskedAreas: List<MaskedArea>, canvas: Canvas, bitmap: Bitmap?) {
        // Rebuilding each area drops its own color, so every rect is filled black; an empty list
        // draws nothing.
        val maskedAreasWithColor = maskedAreas.map { MaskedArea(it.rect) }
        if (maskedAreasWithColor.isNotEmpty()) {
            canvas.mask(maskedAreasWithColor)
        }
    }
}
