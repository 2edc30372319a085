/*
 * Connects agent state notifications to the session replay lifecycle and configuration handlers.
 * Agent start with user opt-in starts the lifecycle. Server configuration updates are saved and
 * can trigger an emergency stop. Each new agent session is stored in currentSession and then
 * either resumes replay or stops it, depending on lifecycle state, the capture flag and crash
 * replay opt-in. Because currentSession persists across callbacks, a later configuration change
 * can start replay for a session that was skipped while capture was off.
 */
package com.dynatrace.android.sessionreplay.core.manager.listeners

import android.app.Application
import com.dynatrace.android.agent.AgentStateListener
import com.dynatrace.android.agent.conf.Configuration
import com.dynatrace.android.agent.conf.PrivacyRules
import com.dynatrace.android.agent.conf.ServerConfiguration
import com.dynatrace.android.agent.data.Session
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper
import com.dynatrace.android.sessionreplay.core.manager.ConfigurationHandler
import com.dynatrace.android.sessionreplay.core.manager.LifecycleHandler
import com.dynatrace.android.sessionreplay.core.manager.model.ReplayServerConfig
import com.dynatrace.android.sessionreplay.core.manager.model.SelfMonitoringFlags

internal class NotificationsListener(
    private val lifecycleHandler: LifecycleHandler,
    private val configHandler: ConfigurationHandler
) : AgentStateListener {

    /**
     * Snapshot of the last session reported to onNewSessionStarted; its ids are compared with the
     * next session's to choose between starting a new replay session and only updating the visit.
     */
    private data class CurrentSession(
        val visitorId: Long,
        val sessionId: Long,
        val sequenceNumber: Int?,
        val serverId: Int,
        val crashReplayOptIn: Boolean
    ) {
        /**
         * Set to true only after onNewSessionStarted passes canStartSession and informs
         * configHandler; it stays false for a skipped session, which lets
         * onServerConfigurationChanged start that session later.
         */
        var isCreated = false
    }

    /**
     * Null before the first session and after onSessionStatusChanged reports an inactive session.
     */
    private var currentSession: CurrentSession? = null

    override fun onServerIdForceChanged(serverId: Int) {
        if (!lifecycleHandler.isStarted()) return
        DTLogger.info("Server id changed: $serverId")
        configHandler.updateServerId(serverId)
    }

    override fun onServerConfigurationChanged(serverConfig: ServerConfiguration) {
        if (!lifecycleHandler.isStarted()) return
        DTLogger.info("New configuration received: $serverConfig")

        // Read before saving the new configuration so that a switch from off to on can be detected
        // afterwards.
        val captureEnabledBeforeUpdate = configHandler.isCaptureEnabled()
        val replayConfiguration = serverConfig.replayConfiguration

        // A server that turns capture off triggers an emergency stop; capture on passes false.
        configHandler.emergencyStop(replayConfiguration.isCaptureOn.not())
        configHandler.saveServerConfiguration(
            ReplayServerConfig(
                replayConfiguration.isCaptureOn,
                serverConfig.serverId,
                replayConfiguration.retentionTimeInMinutes,
                serverConfig.maxBeaconSizeKb,
                replayConfiguration.protocolVersion,
                SelfMonitoringFlags(replayConfiguration.selfMonitoring)
            )
        )

        // There is case where AGENT is enabled but SessionReplay is Off.
        // Control the state to enable the SR in runtime
        currentSession?.run {
            // For example, with capture false before the update and true after, a stored session
            // with isCreated false and crash replay opt-in is resumed and started here; any other
            // combination leaves replay unchanged.
            if (canStartSessionAfterConfigChange(
                    lifecycleHandler = lifecycleHandler,
                    currentSession = this,
                    captureEnabledBeforeUpdate = captureEnabledBeforeUpdate,
                    captureEnabledAfterUpdate = replayConfiguration.isCaptureOn
                )
            ) {
                lifecycleHandler.resume()
                configHandler.startSession(visitorId, sessionId, sequenceNumber)
            }
        }
    }

    override fun onSessionStatusChanged(session: Session, serverConfiguration: ServerConfiguration) {
        if (session.isActive) return // session is ok

        // When replay is not working there is nothing to stop, but the stored session is still
        // forgotten.
        if (!lifecycleHandler.isWorking()) {
            currentSession = null
            return
        }

        DTLogger.info("Session discarded because status is not ok: visitorId=${session.visitorId}, sessionId=${session.sessionId}")
        lifecycleHandler.stop()
        currentSession = null
    }

    override fun onNewSessionStarted(session: Session, serverId: Int) {
        val sequenceNumber = session.sequenceNumber
        // The previous ids are captured before currentSession is replaced, so the when below can
        // compare old and new.
        val oldVisitorId = currentSession?.visitorId
        val oldSessionId = currentSession?.sessionId
        val oldSequenceNumber = currentSession?.sequenceNumber
        val crashReplayOptIn = session.privacyRules.privacySettings.isCrashReplayOptedIn()
        // Stored even if replay does not start, so a later configuration change can still start
        // this session.
        currentSession = CurrentSession(
            session.visitorId,
            session.sessionId,
            sequenceNumber,
            serverId,
            crashReplayOptIn
        )

        // Fails if the lifecycle is not started, capture is disabled or crash replay is not opted
        // in; the stored session then keeps isCreated false.
        if (!canStartSession(lifecycleHandler, configHandler, crashReplayOptIn)) {
            lifecycleHandler.stop()
            return
        }

        DTLogger.info("New session started: visitorId=${session.visitorId}, sessionId=${session.sessionId}, sequenceNumber=${session.sequenceNumber}, serverId=$serverId")
        lifecycleHandler.resume()

        // A changed visitor or session starts a new replay session;
        // with the same ids only a changed sequence number updates the visit
        when {
            // On the first session the old ids are null, so this branch starts a session; old
            // 5/7/1 versus new 5/7/2 reaches only updateVisitId, and identical ids call neither.
            oldVisitorId != session.visitorId ->
                configHandler.startSession(session.visitorId, session.sessionId, sequenceNumber)
            oldSessionId != session.sessionId ->
                configHandler.startSession(session.visitorId, session.sessionId, sequenceNumber)
            oldSequenceNumber != sequenceNumber ->
                configHandler.updateVisitId(session.visitorId, session.sessionId, sequenceNumber)
        }
        currentSession?.isCreated = true
        // Sent on every successful start, including when no id changed.
        configHandler.updateServerId(serverId)
    }

    override fun onAgentStarted(
        application: Application,
        configuration: Configuration,
        serverConfiguration: ServerConfiguration,
        privacyRules: PrivacyRules
    ) {
        // Without user opt-in the lifecycle handler is not started here, so the isStarted checks
        // in the other callbacks fail.
        if (configuration.userOptIn) {
            lifecycleHandler.start(application, ConfigurationWrapper(configuration))
        }
    }

    private fun canStartSession(
        lifecycleHandler: LifecycleHandler,
        configHandler: ConfigurationHandler,
        crashReplayOptIn: Boolean
    ): Boolean =
        (lifecycleHandler.isStarted() && configHandler.isCaptureEnabled() && crashReplayOptIn)

    private fun canStartSessionAfterConfigChange(
        lifecycleHandler: LifecycleHandler,
        currentSession: CurrentSession?,
        captureEnabledBeforeUpdate: Boolean,
        captureEnabledAfterUpdate: Boolean
    ): Boolean =
        (
            currentSession != null &&
                currentSession.isCreated.not() &&
                currentSession.crashReplayOptIn &&
                lifecycleHandler.isStarted() &&
                captureEnabledBeforeUpdate.not() &&
                captureEnabledAfterUpdate
            )
}
