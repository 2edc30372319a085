/*
 * Rejects a view when any View ancestor would itself fail the screenshot visibility or masking
 * check. The subject view itself is not tested here.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.screenshot.rules

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

class ScreenshotParentViewRule(
    maskingValidator: MaskingValidator,
    occlusionHandler: OcclusionHandler
) : ScreenshotViewRule(maskingValidator, occlusionHandler) {

    override fun validate(subject: View): Boolean {
        var parent = subject.parent
        // The walk stops at the first parent that is not a View, so a view with no View ancestors
        // passes.
        while (parent != null && parent is View) {
            if (!shouldTakeScreenshot(parent)) return false
            parent = parent.parent
        }
        return true
    }
}
