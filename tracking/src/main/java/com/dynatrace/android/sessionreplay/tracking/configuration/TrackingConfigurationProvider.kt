/*
 * Interface exposing a masking configuration and a flag for whether pixel copy is enabled.
 */
package com.dynatrace.android.sessionreplay.tracking.configuration

interface TrackingConfigurationProvider {
    fun getMaskingConfiguration(): MaskingConfiguration
    fun isPixelCopyEnabled(): Boolean
}
