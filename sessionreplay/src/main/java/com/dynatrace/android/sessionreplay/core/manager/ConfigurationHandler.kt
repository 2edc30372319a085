/*
 * Contract for reading whether capture is enabled and for passing session, visit, server-id,
 * emergency-stop and server-configuration updates into configuration. sequenceNumber may be null.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.manager.model.ReplayServerConfig

internal interface ConfigurationHandler {
    fun isCaptureEnabled(): Boolean
    fun startSession(
        visitorId: Long,
        sessionId: Long,
        sequenceNumber: Int?,
    )

    fun updateVisitId(
        visitorId: Long,
        sessionId: Long,
        sequenceNumber: Int?,
    )

    fun emergencyStop(enabled: Boolean)
    fun updateServerId(serverId: Int)
    fun saveServerConfiguration(replayServerConfig: ReplayServerConfig)
}
