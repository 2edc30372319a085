/*
 * Exposes three sets: view classes and ids to mask, and ids exempt from masking.
 */
package com.dynatrace.android.sessionreplay.tracking.configuration

import android.view.View

interface NativeMaskingConfigurationProvider {
    val maskedViews: Set<Class<out View>>
    val maskedIds: Set<Int>
    val nonMaskedIds: Set<Int>
}
