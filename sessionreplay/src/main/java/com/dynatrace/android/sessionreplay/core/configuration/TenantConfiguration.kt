/*
 * Read-only view of capture, retention, beacon-size, protocol-version and self-monitoring
 * settings.
 */
package com.dynatrace.android.sessionreplay.core.configuration

interface TenantConfiguration {
    val isCaptureEnabled: Boolean
    val retentionTimeInMillis: Long
    val maxBeaconSizeInBytes: Int
    val dataProtocolVersion: Int
    val selfMonitoringFlags: Int
}
