/*
 * Walks a view tree depth-first and collects the rectangles to paint over in a screenshot. A view
 * the masking validator accepts contributes its visible, non-occluded frames, each paired with a
 * fill color, and its children are not visited. A view it rejects adds nothing itself, but its
 * children are searched the same way. The fill is the bitmap's dominant color under each rectangle
 * when color masking is enabled and a bitmap is given, and black otherwise.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.BitmapColorAnalyzer
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

class NativeMaskingAreasProvider(
    private val configHolder: TrackingConfigurationHolder,
    maskingValidator: Validation<in View>,
    private val occlusionHandler: OcclusionHandler
) {

    /**
     * Narrows the in-projected validator to Validation<View> so that validate can be called with a
     * View; a validator for any supertype of View can accept one.
     */
    private val maskingValidator = maskingValidator as Validation<View>

    /**
     * Returns a list of [MaskedArea] objects that represent masked rectangles, derived from the
     * visible frames of the given view.
     *
     * @param view The root view to calculate the masked [Rect] areas.
     * @param bitmap An optional [Bitmap] captured from the screen. When color masking is
     * enabled and this value is absent, the solid black color will be used for all ui elements
     * */
    fun getMaskedAreas(view: View, bitmap: Bitmap? = null): List<MaskedArea> {
        val rects = mutableListOf<MaskedArea>()
        if (isMasked(view)) {
            // A masked view that is not VISIBLE yields an empty list, and its children are not
            // searched either, because a masked view never recurses.
            if (view.visibility != View.VISIBLE) return rects
            // Each visible rectangle from the occlusion handler becomes one MaskedArea.
            val visibleFrames = occlusionHandler.getVisibleFrames(view)
            visibleFrames.rectangles.forEach { rect ->
                val color = when {
                    configHolder.isColorMaskingEnabled && bitmap != null ->
                        BitmapColorAnalyzer.dominantColor(bitmap, view, rect)
                    else -> Color.BLACK
                }
                rects += MaskedArea(rect, color)
            }
        } else {
            // An unmasked leaf view contributes nothing.
            if (view is ViewGroup) {
                val childCount = view.childCount
                (0 until childCount)
                    .map { view.getChildAt(it) }
                    .forEach {
                        rects += getMaskedAreas(
                            view = it,
                            bitmap = bitmap
                        )
                    }
            }
        }
        return rects
    }

    private fun isMasked(view: View) = maskingValidator.validate(view)
}
