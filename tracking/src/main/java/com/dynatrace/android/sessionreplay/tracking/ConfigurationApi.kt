/*
 * Keeps the session replay tracking settings in one TrackingConfigurationHolder and exposes
 * setters that write straight into it. The Compose switch is an ObservableValue shared with the
 * holder, so a change made here is seen by anything observing that value. Native masking providers
 * follow a precedence rule: the default provider is written only until an explicit provider has
 * been set. Replay event callbacks are handed to ReplayEventTriggerGate rather than stored on this
 * instance.
 */
package com.dynatrace.android.sessionreplay.tracking

import com.dynatrace.android.sessionreplay.tracking.compose.ObservableValue
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.configuration.NativeMaskingConfigurationProvider
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate

class ConfigurationApi {

    /**
     * Starts as true, so Compose tracking is on until setComposeEnabled(false) is called. The
     * holder receives this same instance, so writes made here reach it.
     */
    val composeEnabledObservable = ObservableValue(true)

    val trackingConfiguration: TrackingConfigurationHolder =
        TrackingConfigurationHolder(composeEnabledObservable = composeEnabledObservable)
    private var isNativeMaskingLevelInitialised = false

    /**
     * If setNativeMaskingConfigProvider has already run, this call does nothing. Before that, each
     * call replaces the previous default.
     */
    fun setDefaultNativeMaskingConfigProvider(maskingLevelConfig: NativeMaskingConfigurationProvider) {
        if (!isNativeMaskingLevelInitialised) {
            trackingConfiguration.nativeMaskingConfigurationProvider = maskingLevelConfig
        }
    }

    fun setNativeMaskingConfigProvider(maskingLevelConfig: NativeMaskingConfigurationProvider) {
        // once an explicit provider is set, the default provider no longer replaces it
        isNativeMaskingLevelInitialised = true
        trackingConfiguration.nativeMaskingConfigurationProvider = maskingLevelConfig
    }

    /**
     * Nothing is cached here: each read and write goes straight to the holder.
     */
    var composeMaskingAreasProvider: ComposeMaskingAreasProvider
        get() = trackingConfiguration.composeMaskingAreasProvider
        set(provider) {
            trackingConfiguration.composeMaskingAreasProvider = provider
        }

    fun setPixelCopyEnabled(enabled: Boolean) {
        trackingConfiguration.isPixelCopyEnabled = enabled
    }

    fun setColorMaskingEnabled(enabled: Boolean) {
        trackingConfiguration.isColorMaskingEnabled = enabled
    }

    fun setComposeEnabled(enabled: Boolean) {
        composeEnabledObservable.value = enabled
    }

    /**
     * Registration goes to ReplayEventTriggerGate, not to this instance, so a later unregister
     * must pass the same callback reference.
     */
    fun registerReplayEventTriggerCallback(callback: (String, Long) -> Unit) {
        ReplayEventTriggerGate.registerCallback(callback)
    }

    fun unregisterReplayEventTriggerCallback(callback: (String, Long) -> Unit) {
        ReplayEventTriggerGate.unregisterCallback(callback)
    }
}
