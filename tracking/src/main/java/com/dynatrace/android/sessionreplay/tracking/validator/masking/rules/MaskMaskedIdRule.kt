/*
 * Passes a View whose id appears in the configured masked ids.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.masking.rules

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

/**
 * CHECK if the current view id must be masked
 */
internal class MaskMaskedIdRule(
    private val configHolder: TrackingConfigurationHolder
) : Validation<View> {
    override fun validate(subject: View): Boolean {
        // The id list is read through the holder on each call rather than kept in this rule.
        return configHolder.nativeMaskingConfigurationProvider.maskedIds.contains(subject.id)
    }
}
