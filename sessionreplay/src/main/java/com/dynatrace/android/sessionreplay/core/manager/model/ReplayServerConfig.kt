/*
 * Bundles replay settings, from the capture switch to the self-monitoring flags, into one data
 * class compared by value.
 */
package com.dynatrace.android.sessionreplay.core.manager.model

internal data class ReplayServerConfig(
    val capture: Boolean,

    val serverId: Int,

    val retentionTimeInMinutes: Int,

    val maxBeaconSizeKb: Int,

    val dataProtocolVersion: Int,

    val selfMonitoring: SelfMonitoringFlags
)
