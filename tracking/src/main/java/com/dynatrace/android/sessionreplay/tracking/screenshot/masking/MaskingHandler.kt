/*
 * Base for masking strategies: subclasses turn a source of type T into masked areas and draw them
 * with the shared canvas helper.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

abstract class MaskingHandler<in T> {
    /**
     * Fills each rect solidly with its own color in list order, so later areas paint over earlier
     * ones where they overlap.
     */
    fun Canvas.mask(maskedAreas: List<MaskedArea>) {
        maskedAreas.forEach {
            this.drawRect(
                it.rect,
                Paint().apply {
                    style = Paint.Style.FILL
                    color = it.color
                }
            )
        }
    }

    abstract fun mask(source: T, canvas: Canvas, bitmap: Bitmap? = null)
}
