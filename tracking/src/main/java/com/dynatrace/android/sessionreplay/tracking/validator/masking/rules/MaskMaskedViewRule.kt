/*
 * Passes a View that is an instance of any configured masked class.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.masking.rules

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

/**
 * CHECK if the subject view must be masked
 */
internal class MaskMaskedViewRule(
    private val configHolder: TrackingConfigurationHolder
) : Validation<View> {
    override fun validate(subject: View): Boolean {
        // isInstance also matches subclasses, so listing a base class masks its subclasses too,
        // and an empty list never matches.
        return configHolder.nativeMaskingConfigurationProvider.maskedViews.any { target -> target.isInstance(subject) }
    }
}
