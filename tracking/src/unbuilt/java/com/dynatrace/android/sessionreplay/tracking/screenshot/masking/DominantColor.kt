/*
 * Picks a mask color for a view's area of this bitmap: the view's own color when known, otherwise
 * a color taken from the bitmap for images or from a button lookup, falling back to opaque black.
 */
@file:JvmName("MaskedAreaKt")

package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.ImageView

/**
 * rect is read only by the ImageView and Button branches.
 */
internal fun Bitmap.getDominantColor(view: View?, rect: Rect): Int {
    if (view !== null) {
        val color = MaskingColorHelper.getViewColor(view)
        return if (color !== null) {
            MaskingColorHelper.removeAlpha(color)
        } else when (view) {
            is ImageView -> MaskingColorHelper.removeAlpha(MaskingColorHelper.getBitmapDominantColor(this, rect))
            is Button -> MaskingColorHelper.getButtonColor(
                view,
                this,
                rect
            )?.let { MaskingColorHelper.removeAlpha(it) } ?: 0xFF000000.toInt()

            else -> 0xFF000000.toInt()
        }
    } else {
        // A null view gets the same opaque black as unmatched view types.
        return 0xFF000000.toInt()
    }
}
