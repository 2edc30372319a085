/*
 * Snapshots four values from the agent Configuration into an immutable data class with value-based
 * equality.
 */
package com.dynatrace.android.sessionreplay.core.configuration

import com.dynatrace.android.agent.conf.Configuration

/**
 * POJO for getting fields to retrieve from the Configuration object
 */
data class ConfigurationWrapper(
    val appId: String,
    val beaconUrl: String,
    val loggingEnabled: Boolean,
    val certificateValidation: Boolean
) {
    /**
     * Maps debugLogLevel onto loggingEnabled and the encoded app ID onto appId.
     */
    constructor(configuration: Configuration) : this(
        configuration.appIdEncoded,
        configuration.beaconUrl,
        configuration.debugLogLevel,
        configuration.certificateValidation
    )
}
