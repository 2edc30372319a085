/*
 * Extract may cast the view, so callers check matches first.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors

import android.view.View

internal interface ViewColorExtractor {
    fun matches(view: View): Boolean
    fun extract(view: View): Int?
}
