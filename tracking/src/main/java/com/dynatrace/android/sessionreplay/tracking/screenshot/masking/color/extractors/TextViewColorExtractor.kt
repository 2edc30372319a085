/*
 * Gives any TextView its current text color, which is never null, so a match here always settles
 * the color.
 */
package com.dynatrace.android.sessionreplay.tracking.screenshot.masking.color.extractors

import android.view.View
import android.widget.TextView

internal object TextViewColorExtractor : ViewColorExtractor {
    override fun matches(view: View): Boolean {
        return view is TextView
    }

    override fun extract(view: View): Int {
        return (view as TextView).currentTextColor
    }
}
