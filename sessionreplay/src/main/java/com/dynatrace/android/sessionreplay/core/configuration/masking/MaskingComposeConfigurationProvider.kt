/*
 * Keeps one process-wide Compose masking flag, which stays false until updateComposeEnabled sets
 * it.
 */
package com.dynatrace.android.sessionreplay.core.configuration.masking

object MaskingComposeConfigurationProvider {

    private var composeEnabled = false

    internal fun updateComposeEnabled(enabled: Boolean) {
        composeEnabled = enabled
    }

    internal fun isComposeEnabled(): Boolean {
        return composeEnabled
    }
}
