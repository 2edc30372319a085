/*
 * Chooses one colour to paint over a masked area of a screenshot. For a button it looks at the
 * background drawable: a plain colour is read directly, bitmaps and rendered pixels are sampled
 * through Palette's muted swatch, and state lists and layers are unwrapped recursively. When
 * nothing matches, it falls back to the text colour. Screen rectangles are clipped to the bitmap
 * before sampling, and any temporary crop is recycled afterwards.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.VectorDrawable
import android.view.View
import android.widget.Button

import androidx.palette.graphics.Palette

import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.ViewColorResolver

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal object MaskingColorHelper {

    /**
     * The colour the view itself declares, or null when none can be read.
     */
    internal fun getViewColor(view: View): Int? = ViewColorResolver.resolve(view)

    internal fun getButtonColor(
        button: Button,
        bitmap: Bitmap,
        rect: Rect,
    ): Int = getButtonDrawableColor(button.background, button, bitmap, rect)

    /**
     * Black when the clipped rectangle is empty or Palette finds no muted swatch. For example,
     * rect (-10, 0, 50, 40) on a 100x100 bitmap is clipped to (0, 0, 50, 40) and sampled from a
     * 50x40 copy.
     */
    internal fun getBitmapDominantColor(
        bitmap: Bitmap,
        rect: Rect,
    ): Int = crop(bitmap, rect)?.let { croppedBitmap ->
        try {
            Palette.from(croppedBitmap).generate().getMutedColor(Color.BLACK)
        } finally {
            // Only recycle bitmaps created by cropping, never the caller's bitmap
            if (croppedBitmap != bitmap) {
                croppedBitmap.recycle()
            }
        }
    } ?: Color.BLACK

    /**
     * Keeps only the red, green and blue channels, so 0x80FF0000 becomes the opaque 0xFFFF0000.
     */
    internal fun removeAlpha(color: Int) = Color.rgb(
        Color.red(color),
        Color.green(color),
        Color.blue(color),
    )

    /**
     * Gradient and vector backgrounds are not read from the drawable itself; the rendered pixels
     * inside the bounds are sampled instead.
     */
    private fun getButtonDrawableColor(
        buttonBackgroundDrawable: Drawable?,
        button: Button,
        bitmap: Bitmap,
        bounds: Rect,
    ): Int = when (buttonBackgroundDrawable) {
        is GradientDrawable, is VectorDrawable -> getBitmapDominantColor(bitmap, bounds)

        is ColorDrawable -> buttonBackgroundDrawable.color

        is BitmapDrawable -> getBitmapDrawableColor(buttonBackgroundDrawable)

        is StateListDrawable -> getButtonDrawableColor(
            buttonBackgroundDrawable.current,
            button,
            bitmap,
            bounds,
        )

        is LayerDrawable -> getLayerDrawableColor(buttonBackgroundDrawable, button, bitmap, bounds)

        else -> button.currentTextColor
    }

    private fun getLayerDrawableColor(
        layerDrawable: LayerDrawable,
        button: Button,
        bitmap: Bitmap,
        bounds: Rect,
    ): Int {
        // Only the lowest-index visible layer is used; with no visible layer, the text colour is
        // returned.
        for (i in 0 until layerDrawable.numberOfLayers) {
            val drawable: Drawable = layerDrawable.getDrawable(i)
            if (drawable.isVisible) {
                return getButtonDrawableColor(drawable, button, bitmap, bounds)
            }
        }

        return button.currentTextColor
    }

    private fun getBitmapDrawableColor(bitmapDrawable: BitmapDrawable): Int = Palette
        .from(bitmapDrawable.bitmap)
        .generate()
        .getMutedColor(Color.BLACK)

    private fun crop(bitmap: Bitmap, rect: Rect): Bitmap? {
        val safeRect = getSafeRect(rect, bitmap)
        val width = safeRect.width()
        val height = safeRect.height()
        return when {
            // An inverted rect, or one lying wholly outside the bitmap, ends up with zero or
            // negative size here and yields null.
            width <= 0 || height <= 0 -> null
            // Returning the caller's own bitmap here is why the recycle step compares references.
            isSameSize(bitmap, safeRect) -> bitmap
            else -> Bitmap.createBitmap(
                bitmap,
                safeRect.left,
                safeRect.top,
                width,
                height,
            )
        }
    }

    private fun isSameSize(bitmap: Bitmap, rect: Rect) = rect.width() == bitmap.width && rect.height() == bitmap.height &&
        rect.left == 0 && rect.top == 0

    /**
     * Only the low edges are raised to 0 and the high edges lowered to the bitmap size, so a rect
     * starting past the right edge gets a negative width.
     */
    private fun getSafeRect(rect: Rect, bitmap: Bitmap): Rect {
        val safeRect = Rect(
            rect.left.coerceAtLeast(0),
            rect.top.coerceAtLeast(0),
            rect.right.coerceAtMost(bitmap.width),
            rect.bottom.coerceAtMost(bitmap.height),
        )
        return safeRect
    }
}
