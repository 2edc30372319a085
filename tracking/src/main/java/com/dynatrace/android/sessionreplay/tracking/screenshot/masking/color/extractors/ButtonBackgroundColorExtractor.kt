/*
 * Reads a Button's color from its background drawable, unwrapping state lists and layered
 * drawables down to a single color.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.VectorDrawable
import android.view.View
import android.widget.Button

internal object ButtonBackgroundColorExtractor : ViewColorExtractor {
    override fun matches(view: View): Boolean {
        return view is Button
    }

    override fun extract(view: View): Int? {
        return getDrawableColor((view as Button).background, view)
    }

    /**
     * Gradient, vector and bitmap backgrounds give null, so the caller falls back to sampling
     * pixels. Other drawables, and a null background, fall back to the button's text color.
     */
    private fun getDrawableColor(drawable: Drawable?, button: Button): Int? = when (drawable) {
        is GradientDrawable, is VectorDrawable, is BitmapDrawable -> null
        is ColorDrawable -> drawable.color
        is StateListDrawable -> getDrawableColor(drawable.current, button)
        is LayerDrawable -> getLayerDrawableColor(drawable, button)
        else -> button.currentTextColor
    }

    private fun getLayerDrawableColor(drawable: LayerDrawable, button: Button): Int? {
        // Only the first visible layer counts, recursing through getDrawableColor. If no layer is
        // visible, the text color is used.
        for (i in 0 until drawable.numberOfLayers) with(drawable.getDrawable(i)) {
            if (this.isVisible) return getDrawableColor(this, button)
        }

        return button.currentTextColor
    }

}
