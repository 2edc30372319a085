package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors

import android.view.View
import android.widget.Button

internal object MaterialButtonColorExtractor : ViewColorExtractor {

    private const val MATERIAL_BUTTON_FQCN = "com.google.android.material.button.MaterialButton"

    override fun matches(view: View): Boolean {
        return view is Button && view.isMaterialButton()
    }

    // Use the background tint when set, otherwise fall back to ButtonBackgroundColorExtractor
    override fun extract(view: View): Int? {
        // The tint's default color ignores any state-specific colors such as pressed or disabled.
        return view.backgroundTintList?.defaultColor ?: ButtonBackgroundColorExtractor.extract(view)
    }

    /**
     * Walks the class hierarchy up to [View] and checks by name whether the view is a
     * MaterialButton or a subclass of it.
     */
    private fun View.isMaterialButton(): Boolean {
        // Matching by class name needs no compile-time dependency on the Material library. Walking
        // superclasses up to View also catches subclasses.
        var current: Class<*>? = javaClass
        while (current != null && current != View::class.java) {
            if (current.name == MATERIAL_BUTTON_FQCN) return true
            current = current.superclass
        }
        return false
    }
}
