/*
 * Turns session and configuration calls into tasks queued on the task manager, each inside a
 * context-executor block that supplies an Android context. Starting a session builds a Session
 * from the visit id helper, the device resolution and a computed session state, stores its visit
 * id in the shared tracking state, then queues the new-session flow. Visit id updates read and
 * replace that same shared value, and do nothing while it is null. Server id and server
 * configuration are queued as save tasks, and an emergency stop is sent as a broadcast.
 */
package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.agent.conf.ConfigurationFactory
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.VisitIdHelper
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationControllerProvider
import com.dynatrace.android.sessionreplay.core.emergencystop.emergencyStopIntent
import com.dynatrace.android.sessionreplay.core.executor.flowNewSessionTask
import com.dynatrace.android.sessionreplay.core.executor.saveServerConfigTask
import com.dynatrace.android.sessionreplay.core.executor.saveServerIdTask
import com.dynatrace.android.sessionreplay.core.executor.TaskManager
import com.dynatrace.android.sessionreplay.core.executor.updateVisitIdTask
import com.dynatrace.android.sessionreplay.core.manager.model.DeviceResolution
import com.dynatrace.android.sessionreplay.core.manager.model.ReplayServerConfig
import com.dynatrace.android.sessionreplay.core.manager.model.SessionStateConfiguration
import com.dynatrace.android.sessionreplay.core.observer.TrackingObserverProvider
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.utils.DiceSimulatorImpl
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.tracking.TrackingManager


/**
 * The session state calculator defaults to SessionStateCalculatorImpl, so a different one can be
 * passed in without changing the other collaborators.
 */
internal class ConfigurationHandlerImpl(
    private val contextExecutor: ContextExecutor,
    private val trackingState: TrackingState,
    private val taskManager: TaskManager,
    private val configControllerProvider: ConfigurationControllerProvider,
    private val trackingObserverProvider: TrackingObserverProvider,
    private val deviceResolutionProvider: DeviceResolutionProvider,
    private val sessionStateCalculator: SessionStateCalculator = SessionStateCalculatorImpl(),
) : ConfigurationHandler {

    /**
     * The flag is read from the controller on every call, so each new session's state uses the
     * capture value current at its start.
     */
    override fun isCaptureEnabled(): Boolean {
        return configControllerProvider.configurationController.isCaptureEnabled
    }

    /**
     * The new-session flow handles the old sessions before it stores the new one.
     */
    override fun startSession(visitorId: Long, sessionId: Long, sequenceNumber: Int?) {
        // The resolution is read inside the block because it needs the context that the executor
        // supplies.
        contextExecutor.execute { context ->
            val deviceResolution = deviceResolutionProvider.getDeviceResolution(context)
            // Besides building the session, this sets trackingState.currentVisitId, so later visit
            // id updates and crashes refer to this session.
            val session = createNewSession(visitorId, sessionId, deviceResolution, sequenceNumber)
            // The task gets the whole session, so its ids, resolution and state are fixed here.
            taskManager.enqueueTask(context, flowNewSessionTask(session))

            // The start event is raised after the session task is enqueued, with the current
            // screen.
            TrackingManager.trackingApi.trackStartSession()
        }
    }

    private fun createNewSession(
        visitorId: Long,
        sessionId: Long,
        deviceResolution: DeviceResolution,
        sequenceNumber: Int?
    ): Session {
        // updateVisitId builds its ids with the same helper and arguments, so a renamed visit id
        // has the same form as the starting one; a null sequence number is passed on as is.
        val visitIdHelper = VisitIdHelper(visitorId, sessionId, sequenceNumber)
        // Height comes before width in the Session arguments.
        val session = Session(
            visitIdHelper.getStrVisitorId(),
            visitIdHelper.getVisitId(),
            deviceResolution.height,
            deviceResolution.width,
            sessionState = sessionStateCalculator.calculate(sessionStateConfiguration())
        )
        // Any earlier visit id is overwritten without a check, even if its tasks are still queued.
        trackingState.currentVisitId = session.visitId
        DTLogger.info("Starting new session with visit id: ${session.visitId}")
        return session
    }

    /**
     * A session starts only with crash replay opted in, so crashes are always replayed. The
     * full-session switch of the build stands for the full-session configuration and the
     * screen-record opt-in; no traffic control limits it.
     */
    private fun sessionStateConfiguration(): SessionStateConfiguration {
        // Read once so the full-session config flag and the screen-record opt-in always get the
        // same value.
        val fullSession = ConfigurationFactory.isFullSessionEnabled()
        // A fresh builder and DiceSimulatorImpl are made for each session, and the calculator
        // turns the result into the session state.
        return SessionStateConfiguration.Builder(DiceSimulatorImpl())
            .withCrashOptIn(true)
            .withCrashEnabled(true)
            .withCapture(isCaptureEnabled())
            .withFullSessionConfigReceived(fullSession)
            .withScreenRecordOptIn(fullSession)
            .withTrafficControlPercentage(100)
            .build()
    }

    override fun updateVisitId(visitorId: Long, sessionId: Long, sequenceNumber: Int?) {
        // The new id is computed from the arguments on the calling thread, before the block runs.
        val visitIdHelper = VisitIdHelper(visitorId, sessionId, sequenceNumber)
        val newVisitId = visitIdHelper.getVisitId()

        contextExecutor.execute { context ->
            trackingState.currentVisitId?.let {
                DTLogger.info("Update new session with visit id $newVisitId")
                // The params take the old id first and the new id second.
                taskManager.enqueueTask(
                    context,
                    updateVisitIdTask(
                        UpdateSessionVisitIdUseCase.Params(it, newVisitId)
                    )
                )
                // The old id is read inside the executor block. The state moves to the new id only
                // after the rename task is enqueued.
                trackingState.currentVisitId = newVisitId
            }
        }
    }

    /**
     * The enabled flag travels inside the intent; no task is queued for a stop.
     */
    override fun emergencyStop(enabled: Boolean) {
        contextExecutor.execute { context ->
            context.sendBroadcast(emergencyStopIntent(context, enabled))
        }
    }

    /**
     * Only the id is queued here; nothing in the tracking state changes.
     */
    override fun updateServerId(serverId: Int) {
        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, saveServerIdTask(SaveServerIdUseCase.Params(serverId)))
        }
    }

    override fun saveServerConfiguration(replayServerConfig: ReplayServerConfig) {
        // The fields are copied into the params in this order, and only the selfmonitoring value
        // inside selfMonitoring is passed on.
        contextExecutor.execute { context ->
            taskManager.enqueueTask(
                context,
                saveServerConfigTask(
                    SaveServerConfigurationUseCase.Params(
                        replayServerConfig.capture,
                        replayServerConfig.serverId,
                        replayServerConfig.retentionTimeInMinutes,
                        replayServerConfig.maxBeaconSizeKb,
                        replayServerConfig.dataProtocolVersion,
                        replayServerConfig.selfMonitoring.selfmonitoring
                    )
                )
            )
        }
    }
}
