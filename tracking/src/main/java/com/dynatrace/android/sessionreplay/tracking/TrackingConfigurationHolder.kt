/*
 * Holds the session replay configuration: masking providers plus the pixel-copy and color-masking
 * flags. These start from constructor values and stay reassignable afterwards. Compose enablement
 * instead is read live from an ObservableValue that defaults to false, so it always reflects that
 * observable's current value.
 */
package com.dynatrace.android.sessionreplay.tracking

import com.dynatrace.android.sessionreplay.tracking.compose.ObservableValue
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.configuration.NativeMaskingConfigurationProvider

/**
 * Holds the tracking configuration
 */
class TrackingConfigurationHolder(
    nativeMaskingConfigurationProvider: NativeMaskingConfigurationProvider = defaultNativeMaskingConfigProvider,
    composeMaskingAreasProvider: ComposeMaskingAreasProvider = defaultComposeMaskingLayoutProvider,
    isPixelCopyEnabled: Boolean = false,
    isColorMaskingEnabled: Boolean = false,
    private val composeEnabledObservable: ObservableValue<Boolean> = ObservableValue(false),
) {

    /**
     * This is a var so the provider can be replaced after construction. Readers see the new
     * provider on their next access.
     */
    var nativeMaskingConfigurationProvider: NativeMaskingConfigurationProvider = nativeMaskingConfigurationProvider

    var composeMaskingAreasProvider: ComposeMaskingAreasProvider = composeMaskingAreasProvider

    var isPixelCopyEnabled: Boolean = isPixelCopyEnabled

    var isColorMaskingEnabled: Boolean = isColorMaskingEnabled

    /**
     * Read once when the masking validator is built, so it must be set before init.
     */
    var isReactNativeMaskingEnabled: Boolean = false

    /**
     * There is no setter and no cached copy. Each read returns the observable's value at that
     * moment.
     */
    val isComposeEnabled: Boolean
        get() = composeEnabledObservable.value
}
