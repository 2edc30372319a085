/*
 * Gathers the replay settings into one immutable value built from the agent's ServerConfiguration,
 * so callers read a flat set of fields and not nested sections.
 */
package com.dynatrace.android.sessionreplay.core.configuration

import com.dynatrace.android.agent.conf.ServerConfiguration
import com.dynatrace.android.sessionreplay.core.manager.model.SelfMonitoringFlags

/**
 * As a data class, equality and copy cover all eight fields, so two configs built from the same
 * inputs compare equal.
 */
internal data class ReplayServerConfig(
    val serverId: Int,
    val retentionTimeInMinutes: Int,
    val maxBeaconSizeKb: Int,
    val dataProtocolVersion: Int,
    val selfMonitoring: SelfMonitoringFlags,
    val pixelCopyEnabled: Boolean,
    val colorMaskingEnabled: Boolean,
    val composeEnabled: Boolean,
) {
    companion object {
        /**
         * Server id and beacon size come from the server configuration itself; the other values
         * come from its replay section.
         */
        fun fromServerConfiguration(serverConfiguration: ServerConfiguration) = with(serverConfiguration) {
            // Inside with, the unqualified serverId and maxBeaconSizeKb below resolve on the
            // server configuration, not the replay section.
            val replayConfig = this.replayConfiguration
            // The replay section's protocolVersion lands in dataProtocolVersion, and its raw
            // selfMonitoring value is wrapped in SelfMonitoringFlags.
            ReplayServerConfig(
                serverId = serverId,
                retentionTimeInMinutes = replayConfig.retentionTimeInMinutes,
                maxBeaconSizeKb = maxBeaconSizeKb,
                dataProtocolVersion = replayConfig.protocolVersion,
                selfMonitoring = SelfMonitoringFlags(replayConfig.selfMonitoring),
                pixelCopyEnabled = replayConfig.isPixelCopyEnabled,
                colorMaskingEnabled = replayConfig.isColorMaskingEnabled,
                composeEnabled = replayConfig.isComposeEnabled,
            )
        }
    }
}
