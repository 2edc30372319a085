/*
 * Exposes a MaskingConfiguration that callers can both read and replace.
 */
package com.dynatrace.android.sessionreplay.tracking.configuration

abstract interface MaskingConfigurationProvider {
    public abstract var configuration: MaskingConfiguration
}
