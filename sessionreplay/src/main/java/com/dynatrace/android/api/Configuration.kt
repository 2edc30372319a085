/*
 * Holds an immutable pair of transmission mode and masking setting, built through builder(), which
 * starts from ALWAYS and Safest, takes chained setters, and copies the current values in build().
 */
package com.dynatrace.android.api

import com.dynatrace.android.api.network.DataTransmissionMode
import com.dynatrace.android.api.privacy.MaskingConfiguration
import kotlin.jvm.JvmStatic

class Configuration private constructor(
    val dataTransmissionMode: DataTransmissionMode,
    val maskingConfiguration: MaskingConfiguration,
) {

    companion object {

        /**
         * JvmStatic lets Java callers write Configuration.builder() without Companion.
         */
        @JvmStatic
        fun builder() = Builder()
    }

    class Builder internal constructor() {
        private var dataTransmissionMode: DataTransmissionMode = DataTransmissionMode.ALWAYS
        private var maskingConfiguration: MaskingConfiguration = MaskingConfiguration.Safest()

        fun withDataTransmissionMode(dataTransmissionMode: DataTransmissionMode) = this.apply {
            this.dataTransmissionMode = dataTransmissionMode
        }

        fun withMaskingConfiguration(maskingConfiguration: MaskingConfiguration) = this.apply {
            this.maskingConfiguration = maskingConfiguration
        }

        /**
         * Each call makes a new Configuration, so the builder stays reusable.
         */
        fun build() = Configuration(dataTransmissionMode, maskingConfiguration)
    }
}
