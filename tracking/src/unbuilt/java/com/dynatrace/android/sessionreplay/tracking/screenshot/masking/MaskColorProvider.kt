package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import java.util.Locale

/**
 * Provides mask colors for masked views.
 * Uses a multi-step approach to determine the most accurate mask color:
 * 1. View's own background color
 * 2. Bitmap color extraction from screenshot
 */
internal object MaskColorProvider {
    private const val DEFAULT_MASK_COLOR = "000000"
    private const val RGB_MASK = 0xFFFFFF

    /**
     * Creates the appropriate MaskedState for a view based on its masking status and configuration.
     * This is a convenience method that combines the masking check and color extraction.
     *
     * @param viewHolder The UIView to check
     * @param isColorMaskingEnabled Whether color-based masking is enabled in configuration
     * @param onMaskedState Callback that emits the appropriate MaskedState
     */
    fun createMaskedState(viewHolder: UIView, isMasked: Boolean, isColorMaskingEnabled: Boolean, onMaskedState: (MaskedState) -> Unit) {
        if (!isMasked) {
            onMaskedState(MaskedState.Unmasked)
            return
        }

        getMaskColorForMaskedView(viewHolder, isColorMaskingEnabled) { maskColor ->
            onMaskedState(MaskedState.Masked(maskColor))
        }
    }

    /**
     * Gets the mask color for a masked view by checking colors in order:
     * 1. View's own background color
     * 2. Extract color from bitmap (expensive, used as fallback)
     * 3. Default to black
     *
     * @param viewHolder The UIView to get mask color for
     * @param onMaskColor Callback that emits the mask color as a hex string
     */
    fun getMaskColorForMaskedView(viewHolder: UIView, isColorMaskingEnabled: Boolean, onMaskColor: (String) -> Unit) {
        // These early defaults call back synchronously, while the posted path calls back later, so
        // callers must handle both timings.
        if (!isColorMaskingEnabled) {
            onMaskColor(DEFAULT_MASK_COLOR)
            return
        }

        val view = viewHolder.view
        if (view == null) {
            onMaskColor(DEFAULT_MASK_COLOR)
            return
        }

        val rootView = view.rootView
        // The lookup is posted to the root view's queue, so onMaskColor runs after this method
        // returns.
        rootView.post {
            val maskColor = getMaskColorFromView(rootView, view)
            onMaskColor(maskColor)
        }
    }

    /**
     * Determines the mask color from the view's own color first,
     * then falling back to bitmap extraction if needed.
     */
    private fun getMaskColorFromView(rootView: View, maskedView: View): String {
        // A zero-sized root would make createBitmap fail, so the default is used instead.
        if (rootView.width <= 0 || rootView.height <= 0) {
            return DEFAULT_MASK_COLOR
        }

        // The view's own color is tried first because it avoids drawing the whole root into a
        // bitmap.
        val viewOwnColor = MaskingColorHelper.getViewColor(maskedView)
            ?.let { MaskingColorHelper.removeAlpha(it) }
        if (viewOwnColor != null) {
            return viewOwnColor.toRgbHex()
        }

        return extractColorFromBitmap(rootView, maskedView)
    }

    /**
     * Creates a bitmap of the root view and extracts the dominant color from the masked view region.
     */
    private fun extractColorFromBitmap(rootView: View, maskedView: View): String {
        val rootX = IntArray(2)
        rootView.getLocationInWindow(rootX)

        val maskedRect = Rect()
        maskedView.getGlobalVisibleRect(maskedRect)
        // The rect is shifted by the root's in-window origin so it is used in the root bitmap's
        // coordinates.
        maskedRect.offset(-rootX[0], -rootX[1])

        val width = rootView.width
        val height = rootView.height
        // This holds width*height*4 bytes. For 1080x2400 that is about 10.4 MB, released in
        // finally.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        try {
            val canvas = Canvas(bitmap)
            rootView.draw(canvas)
            val dominantColor = MaskingColorHelper.getBitmapDominantColor(bitmap, maskedRect)
            val opaqueColor = MaskingColorHelper.removeAlpha(dominantColor)
            return opaqueColor.toRgbHex()
        } catch (e: Exception) {
            return DEFAULT_MASK_COLOR
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Converts an Int color value to a hex string in RGB format (without alpha).
     * @param color The color Int value in ARGB format (0xAARRGGBB)
     * @return Hex string in RGB format: "RRGGBB" (6 characters, uppercase)
     */
    private fun Int.toRgbHex(): String {
        val rgb = this and RGB_MASK
        // This zero-pads to six digits. For example, 0xFF0000FF gives "0000FF".
        return String.format(Locale.US, "%06X", rgb)
    }
}
