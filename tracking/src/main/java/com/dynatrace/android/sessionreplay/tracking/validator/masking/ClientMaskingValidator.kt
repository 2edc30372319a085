package com.dynatrace.android.sessionreplay.tracking.validator.masking

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.validator.CompoundValidation
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.MaskMaskedIdRule
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.MaskMaskedViewRule
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.MaskNotNonMaskedIdRule

/**
 * checks client definition of masking.
 */
internal class ClientMaskingValidator(
    config: TrackingConfigurationHolder
) : CompoundValidation<View>(
    allOf = listOf(
        MaskNotNonMaskedIdRule(config)
    ),
    anyOf = listOf(
        MaskMaskedViewRule(config),
        MaskMaskedIdRule(config),
    )
)
