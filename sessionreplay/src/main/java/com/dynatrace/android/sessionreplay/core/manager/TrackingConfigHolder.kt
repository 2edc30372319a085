/*
 * Stores masking and pixel-copy settings as mutable properties, and the provider getters return
 * whatever was last assigned.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.configuration.masking.MaskingLevelConfig
import com.dynatrace.android.sessionreplay.tracking.configuration.MaskingConfiguration
import com.dynatrace.android.sessionreplay.tracking.configuration.TrackingConfigurationProvider

internal class TrackingConfigHolder : TrackingConfigurationProvider {
    /**
     * Starts at the Safest masking level, and pixel copy starts disabled.
     */
    var maskingConfig: MaskingConfiguration = MaskingLevelConfig.Safest
    var pixelCopyEnabled: Boolean = false

    override fun getMaskingConfiguration(): MaskingConfiguration = maskingConfig
    override fun isPixelCopyEnabled(): Boolean = pixelCopyEnabled
}
