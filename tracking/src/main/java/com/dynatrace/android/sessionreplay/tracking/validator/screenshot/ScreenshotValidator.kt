/*
 * Builds a compound validation for Android views from a ScreenshotViewRule and a
 * ScreenshotParentViewRule, both created from the same masking validator and occlusion handler.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.screenshot

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.validator.CompoundValidation
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.rules.ScreenshotParentViewRule
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.rules.ScreenshotViewRule

/**
 * Both rules get the two constructor arguments, and the second list passed to CompoundValidation
 * is empty.
 */
class ScreenshotValidator(maskingValidator: MaskingValidator, occlusionHandler: OcclusionHandler) :
    CompoundValidation<View>(
        listOf(
            ScreenshotViewRule(maskingValidator, occlusionHandler),
            ScreenshotParentViewRule(maskingValidator, occlusionHandler)
        ),
        emptyList()
    )
