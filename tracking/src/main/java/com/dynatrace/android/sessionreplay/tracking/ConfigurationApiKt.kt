/*
 * Defines fallback providers that mask nothing. The native one lists no IDs and no view classes,
 * and the Compose one does no setup and reports no areas. JvmName fixes the Java-visible class
 * name for these top-level values.
 */
@file:JvmName("ConfigurationApiKt")

package com.dynatrace.android.sessionreplay.tracking

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.configuration.ComposeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.configuration.NativeMaskingConfigurationProvider
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

/**
 * With all three sets empty, no view is masked or excluded by ID or class.
 */
internal val defaultNativeMaskingConfigProvider = object : NativeMaskingConfigurationProvider {

    override val maskedIds: Set<Int> = emptySet()

    override val nonMaskedIds: Set<Int> = emptySet()

    override val maskedViews: Set<Class<out View>> = emptySet()
}

internal val defaultComposeMaskingLayoutProvider = object : ComposeMaskingAreasProvider {
    // Does nothing, so the validator and holder are left untouched.
    override fun initNativeMasking(
        maskingValidator: MaskingValidator,
        configurationHolder: TrackingConfigurationHolder
    ) = Unit

    override fun getMaskedAreas(): List<MaskedArea> {
        return emptyList()
    }
}
