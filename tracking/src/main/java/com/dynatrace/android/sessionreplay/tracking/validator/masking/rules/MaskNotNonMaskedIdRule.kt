/*
 * Fails a View whose id is among the configured non-masked ids. ClientMaskingValidator requires
 * this check, so such an id overrides a masked class or id match.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.masking.rules

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

internal class MaskNotNonMaskedIdRule(
    private val configHolder: TrackingConfigurationHolder
) : Validation<View> {
    override fun validate(subject: View): Boolean {
        return !configHolder.nativeMaskingConfigurationProvider.nonMaskedIds.contains(subject.id)
    }
}
