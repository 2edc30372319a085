package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View

import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.UIView

/**
 * Creates the [MaskedState] of a view, including its mask color
 */
object MaskColorProvider {

    /**
     * Like the output of toRgbHex, this has six hex digits, no '#' and no alpha.
     */
    private const val DEFAULT_MASK_COLOR = "000000"

    fun createMaskedState(
        viewHolder: UIView,
        isMasked: Boolean,
        isColorMaskingEnabled: Boolean,
        onMaskedState: (MaskedState) -> Unit,
    ) = if (!isMasked) {
        // Unmasked views get their state synchronously. Masked views with color masking enabled
        // get it later, from the view's message queue.
        onMaskedState(MaskedState.Unmasked)
    } else {
        getMaskColorForMaskedView(
            viewHolder = viewHolder,
            isColorMaskingEnabled = isColorMaskingEnabled
        ) {
            onMaskedState(MaskedState.Masked(it))
        }
    }

    /**
     * Computes the mask color for a masked view, posting the work on the view's UI thread.
     *
     * The color lookup is carried out in two steps:
     *
     * 1. **Hierarchy resolution** – [ViewColorResolver] inspects the view for a concrete
     *    text/background color without rendering anything.
     * 2. **Bitmap fallback** – When no color is found, the view is drawn into a bitmap and
     *    its dominant color is extracted via [Palette].
     *
     * [onMaskColor] is called asynchronously once the color has been resolved. If
     * [isColorMaskingEnabled] is `false`, or the view reference has been released,
     * [DEFAULT_MASK_COLOR] (`"000000"`) is delivered immediately instead.
     *
     * @param viewHolder wrapper around the target View instance.
     * @param isColorMaskingEnabled when `false` the color lookup is skipped and
     *   [DEFAULT_MASK_COLOR] is returned immediately.
     */
    fun getMaskColorForMaskedView(
        viewHolder: UIView,
        isColorMaskingEnabled: Boolean,
        onMaskColor: (String) -> Unit,
    ) {
        if (!isColorMaskingEnabled) {
            onMaskColor(DEFAULT_MASK_COLOR)
            return
        }

        val view = viewHolder.view
        if (view == null) {
            onMaskColor(DEFAULT_MASK_COLOR)
            return
        }

        // Posting moves drawing and reading view state onto the view's UI thread. The callback
        // therefore runs after this method has returned.
        view.post {
            onMaskColor(getMaskColor(view))
        }

    }

    /**
     * Resolves the mask color for a masked view, or [DEFAULT_MASK_COLOR] while the view has
     * no size.
     */
    private fun getMaskColor(
        maskedView: View
    ): String {
        // A view that has not been laid out has zero size, and a zero-sized bitmap cannot be
        // created. This check must stay ahead of the bitmap fallback.
        if (maskedView.width <= 0 || maskedView.height <= 0) return DEFAULT_MASK_COLOR

        // The hierarchy color is not made opaque here, but toRgbHex masks it to RGB, so alpha
        // never reaches the string.
        return ViewColorResolver.resolve(maskedView)?.toRgbHex()
            ?: extractColorFromBitmap(maskedView)

    }

    private fun extractColorFromBitmap(maskedView: View): String {
        // Pixel fallback: draw the view into a bitmap of its own size and take the dominant
        // color of the whole area.
        val bitmap = Bitmap.createBitmap(maskedView.width, maskedView.height, Bitmap.Config.ARGB_8888)
        // This method owns the bitmap. Drawing or sampling failures return DEFAULT_MASK_COLOR, and
        // the finally block always recycles it.
        try {
            maskedView.draw(Canvas(bitmap))
            val rect = Rect(0, 0, maskedView.width, maskedView.height)
            // The rect spans the whole bitmap, so the analyzer gets the same instance back from
            // crop and does not recycle it. That leaves one recycle, below.
            val dominantColor = BitmapColorAnalyzer.dominantColor(bitmap, rect)
            return dominantColor.toRgbHex()
        } catch (e: Exception) {
            return DEFAULT_MASK_COLOR
        } finally {
            bitmap.recycle()
        }
    }
}
