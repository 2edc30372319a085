package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View

import androidx.palette.graphics.Palette

/**
 * Resolves the dominant color used by a masked view.
 *
 * Analysis runs in two steps:
 *  1. Try to read the color directly from the view via [ViewColorResolver] — this is
 *     exact and requires no bitmap at all.
 *  2. Fall back to the dominant color of the area [rect] in the given bitmap.
 */
internal object BitmapColorAnalyzer {
    private const val DEFAULT_COLOR = Color.BLACK

    /**
     * Resolves the dominant color for the masked view.
     *
     * @param bitmap rendered bitmap. Only sampled when the view does not expose a color directly.
     * @param view the view instance passed to [ViewColorResolver].
     * @param rect bounding box of the area to sample in [bitmap].
     * @return color int; a color resolved from the view is made fully opaque.
     */
    fun dominantColor(bitmap: Bitmap, view: View, rect: Rect): Int {
        val hierarchyColor = ViewColorResolver.resolve(view)
        val resolvedColor = hierarchyColor ?: dominantColor(bitmap, rect)

        // Only a color read from the view is made opaque, so 0x80FF0000 becomes 0xFFFF0000. A
        // color sampled from the bitmap keeps its alpha.
        return if (hierarchyColor != null) resolvedColor.removeAlpha() else resolvedColor
    }

    /**
     * Crops [rect] from [bitmap] and returns its dominant color, or [DEFAULT_COLOR] when the
     * bitmap is recycled, the area is empty or the palette cannot be generated.
     */
    internal fun dominantColor(bitmap: Bitmap, rect: Rect): Int {
        /**
         * If the bitmap was recycled, then we avoid the operation,
         * because we know it will be a wrong result anyway
         * */
        val cropped = if (bitmap.isRecycled) null else crop(bitmap, rect)
        if (cropped == null) {
            return DEFAULT_COLOR
        }

        return try {
            // Any exception while building the palette falls back to DEFAULT_COLOR, and the
            // finally block still recycles the crop.
            Palette.from(cropped).generate().resolveFromPalette()
        } catch (e: Exception) {
            DEFAULT_COLOR
        } finally {
            // When the rect covers the whole bitmap, crop returns the caller's own bitmap.
            // Recycling it here would free memory this method does not own.
            if (cropped !== bitmap) {
                cropped.recycle()
            }
        }
    }

    /**
     * Picks a color from a generated [Palette].
     *
     * Tries the vibrant, light vibrant and dark vibrant swatches, then the dominant swatch,
     * and finally the muted color with [DEFAULT_COLOR] as its default.
     */
    private fun Palette.resolveFromPalette(): Int =
        getVibrantColor(0)
            .takeIf { it != 0 }
            ?: getLightVibrantColor(0).takeIf { it != 0 }
            ?: getDarkVibrantColor(0).takeIf { it != 0 }
            ?: dominantSwatch?.rgb
                ?: getMutedColor(DEFAULT_COLOR)

    /**
     * Crops [rect] from [bitmap].
     *
     * The bounds are clamped to the bitmap dimensions. Returns `null` for an empty area and
     * [bitmap] itself when the area covers the whole bitmap.
     */
    private fun crop(bitmap: Bitmap, rect: Rect): Bitmap? {
        // Clamp the rect to the bitmap bounds
        val safe = Rect(
            rect.left.coerceAtLeast(0),
            rect.top.coerceAtLeast(0),
            rect.right.coerceAtMost(bitmap.width),
            rect.bottom.coerceAtMost(bitmap.height)
        )

        val width = safe.width()
        val height = safe.height()
        return when {
            // Clamping can leave a negative size. For example, a left of 120 on a 100-wide bitmap
            // clamps right to 100, giving a width of -20 and a null result.
            width <= 0 ||height <= 0 -> null

            // A full-area rect returns the same instance rather than a copy, which is why callers
            // compare identity before recycling.
            width == bitmap.width &&
                    height == bitmap.height &&
                    safe.left == 0 &&
                    safe.top == 0 -> bitmap

            else -> Bitmap.createBitmap(bitmap, safe.left, safe.top, width, height)
        }
    }

}
