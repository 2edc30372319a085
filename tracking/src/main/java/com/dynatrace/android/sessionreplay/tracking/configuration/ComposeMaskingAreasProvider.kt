package com.dynatrace.android.sessionreplay.tracking.configuration

import com.dynatrace.android.sessionreplay.tracking.TrackingConfigurationHolder
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

/**
 * Supplies the screen areas of Compose content that must be masked.
 */
interface ComposeMaskingAreasProvider {
    fun getMaskedAreas(): List<MaskedArea>
    fun initNativeMasking(maskingValidator: MaskingValidator, configurationHolder: TrackingConfigurationHolder)
}
