package com.dynatrace.android.sessionreplay.tracking

import com.dynatrace.android.sessionreplay.tracking.compose.ObservableValue
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.configuration.NativeMaskingConfigurationProvider

/**
 * Holds session replay tracking settings and forwards each setter to trackingConfiguration, except
 * Compose enablement.
 */
internal class ConfigurationApi {

    /**
     * Starts true and is the same instance given to the holder below, so setComposeEnabled changes
     * what the holder observes.
     */
    val composeEnabledObservable = ObservableValue(true)

    val trackingConfiguration: TrackingConfigurationHolder =
        TrackingConfigurationHolder(composeEnabledObservable = composeEnabledObservable)
    private var isNativeMaskingLevelInitialised = false

    /**
     * Applies the provider only until an explicit one is set. The flag is never reset here, so a
     * later default call is ignored.
     */
    fun setDefaultNativeMaskingConfigProvider(maskingLevelConfig: NativeMaskingConfigurationProvider) {
        if (!isNativeMaskingLevelInitialised) {
            trackingConfiguration.setNativeMaskingConfigurationProvider(maskingLevelConfig)
        }
    }

    fun setNativeMaskingConfigProvider(maskingLevelConfig: NativeMaskingConfigurationProvider) {
        // once an explicit provider is set, the default provider no longer replaces it
        isNativeMaskingLevelInitialised = true
        trackingConfiguration.setNativeMaskingConfigurationProvider(maskingLevelConfig)
    }

    fun setComposeMaskingAreasProvider(provider: ComposeMaskingAreasProvider) {
        trackingConfiguration.setComposeMaskingAreasProvider(provider)
    }

    fun setPixelCopyEnabled(enabled: Boolean) {
        trackingConfiguration.setPixelCopyEnabled(enabled)
    }

    fun setColorMaskingEnabled(enabled: Boolean) {
        trackingConfiguration.setColorMaskingEnabled(enabled)
    }

    fun setComposeEnabled(enabled: Boolean) {
        composeEnabledObservable.setValue(enabled)
    }
}
