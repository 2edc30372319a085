/*
 * Asks extractors in list order for a view's color, and the first one whose matches accepts the
 * view decides. The default order goes from most to least specific: a MaterialButton is a Button,
 * which is a TextView, so both button checks must come first.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color

import android.view.View

import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors.ButtonBackgroundColorExtractor
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors.MaterialButtonColorExtractor
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors.TextViewColorExtractor
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors.ViewColorExtractor

internal object ViewColorResolver {
    private val defaultExtractors = listOf(
        MaterialButtonColorExtractor,
        ButtonBackgroundColorExtractor,
        TextViewColorExtractor
    )

    fun resolve(
        view: View,
        extractors: List<ViewColorExtractor> = defaultExtractors
    ): Int? {
        // Return the color of the first extractor that matches the view.
        for (extractor in extractors) {
            if (extractor.matches(view)) {
                // A null from the matching extractor is returned as is, and later extractors are
                // not tried.
                return extractor.extract(view)
            }
        }

        return null
    }
}
