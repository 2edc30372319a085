/*
 * Declares three read-only sets for masking: masked view classes, masked view IDs and non-masked
 * view IDs.
 */
package com.dynatrace.android.sessionreplay.tracking.configuration

import android.view.View

abstract interface MaskingConfiguration {
    public abstract val maskedViews: Set<Class<out View>>
    public abstract val maskedIds: Set<Int>
    public abstract val nonMaskedIds: Set<Int>
}
