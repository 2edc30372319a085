@file:JvmName("ConfigurationApiKt")

package com.dynatrace.android.sessionreplay.tracking

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.configuration.NativeMaskingConfigurationProvider
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

/**
 * Masks no ids and no view classes, and marks no ids as unmasked, because every set is empty.
 */
private val defaultNativeMaskingConfigProvider = object : NativeMaskingConfigurationProvider {

    override fun getMaskedIds(): Set<Int> {
        return emptySet()
    }

    override fun getNonMaskedIds(): Set<Int> {
        return emptySet()
    }

    override fun getMaskedViews(): Set<Class<out View>> {
        return emptySet()
    }
}

/**
 * Does nothing in initNativeMasking and always reports an empty list, so no Compose areas get
 * masked.
 */
private val defaultComposeMaskingLayoutProvider = object : ComposeMaskingAreasProvider {
    override fun initNativeMasking(
        maskingValidator: MaskingValidator,
        configurationHolder: TrackingConfigurationHolder
    ) = Unit

    override fun getMaskedAreas(): List<MaskedArea> {
        return emptyList()
    }
}
