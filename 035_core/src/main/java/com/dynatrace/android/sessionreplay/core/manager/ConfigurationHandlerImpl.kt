package com.dynatrace.android.sessionreplay.core.manager

import android.graphics.Bitmap

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.VisitIdHelper
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationControllerProvider
import com.dynatrace.android.sessionreplay.core.emergencystop.emergencyStopIntent
import com.dynatrace.android.sessionreplay.core.executor.clearAllSessionsTask
import com.dynatrace.android.sessionreplay.core.executor.processPreviousSessionsTask
import com.dynatrace.android.sessionreplay.core.executor.saveSelfMonitoringTask
import com.dynatrace.android.sessionreplay.core.executor.saveServerConfigTask
import com.dynatrace.android.sessionreplay.core.executor.saveServerIdTask
import com.dynatrace.android.sessionreplay.core.executor.saveSessionTask
import com.dynatrace.android.sessionreplay.core.executor.syncTask
import com.dynatrace.android.sessionreplay.core.executor.TaskManager
import com.dynatrace.android.sessionreplay.core.executor.updateVisitIdTask
import com.dynatrace.android.sessionreplay.core.manager.model.DeviceResolution
import com.dynatrace.android.sessionreplay.core.manager.model.ReplayServerConfig
import com.dynatrace.android.sessionreplay.core.observer.TrackingObserverProvider
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SaveSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.utils.getTrackingEventInfo
import com.dynatrace.android.sessionreplay.model.EventType
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionState
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata

import java.util.Date

/**
 * Every side effect runs inside contextExecutor blocks and reaches storage only through enqueued
 * tasks, so public methods return before any of that work is done.
 */
internal class ConfigurationHandlerImpl(
    private val contextExecutor: ContextExecutor,
    private val trackingState: TrackingState,
    private val taskManager: TaskManager,
    private val configControllerProvider: ConfigurationControllerProvider,
    private val trackingObserverProvider: TrackingObserverProvider,
    private val deviceResolutionProvider: DeviceResolutionProvider,
) : ConfigurationHandler {

    override fun isCaptureEnabled(): Boolean {
        return configControllerProvider.getConfigurationController().isCaptureEnabled
    }

    /**
     * Self-monitoring data and old-session handling are submitted to the executor before the block
     * that creates the new session.
     */
    override fun startSession(visitorId: Long, sessionId: Long, sequenceNumber: Int?) {
        saveSelfMonitoringData()
        managePreviousSessions()

        contextExecutor.execute { context ->
            val deviceResolution = deviceResolutionProvider.getDeviceResolution(context)
            val session = createNewSession(visitorId, sessionId, deviceResolution, sequenceNumber)
            taskManager.enqueueTask(context, saveSessionTask(SaveSessionUseCase.SaveSessionParams(session)))

            // The start event is raised after the save task is enqueued. It carries the current
            // view metadata and a bitmap that may be null.
            getTrackingEventInfo { viewMetadata, bitmap -> createNewSessionEvent(viewMetadata, bitmap) }
        }
    }

    private fun saveSelfMonitoringData() {
        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, saveSelfMonitoringTask())
        }
    }

    private fun createNewSession(
        visitorId: Long,
        sessionId: Long,
        deviceResolution: DeviceResolution,
        sequenceNumber: Int?
    ): Session {
        // Built with the same helper as updateVisitId, so both paths derive visit ids from the
        // three inputs in the same way.
        val visitId = VisitIdHelper(visitorId, sessionId, sequenceNumber)
        val session = Session(
            visitId.strVisitorId,
            visitId.visitId,
            deviceResolution.height,
            deviceResolution.width,
            SessionState.TRIM_CRASH
        )
        // This is set inside the executor block, so until the block runs, currentVisitId may still
        // be null or hold the previous session's id.
        trackingState.currentVisitId = session.visitId
        DTLogger.info("Starting new session with visit id: ${session.visitId}")
        return session
    }

    override fun updateVisitId(visitorId: Long, sessionId: Long, sequenceNumber: Int?) {
        val visitIdHelper = VisitIdHelper(visitorId, sessionId, sequenceNumber)
        val oldVisitId = trackingState.currentVisitId
        val newVisitId = visitIdHelper.visitId

        // With no current visit id there is no session to rename, so the update is dropped rather
        // than deferred.
        oldVisitId?.let {
            DTLogger.info("Update new session with visit id $newVisitId")
            contextExecutor.execute { context ->
                taskManager.enqueueTask(
                    context,
                    updateVisitIdTask(
                        UpdateSessionVisitIdUseCase.Params(oldVisitId, newVisitId)
                    )
                )
                // The old id was captured at call time. The state moves to the new id only after
                // the rename task is enqueued.
                trackingState.currentVisitId = newVisitId
            }
        }
    }

    /**
     * Delivered as a broadcast; this class keeps no stop state itself.
     */
    override fun emergencyStop(enabled: Boolean) {
        contextExecutor.execute { context ->
            context.sendBroadcast(emergencyStopIntent(context, enabled))
        }
    }

    override fun updateServerId(serverId: Int) {
        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, saveServerIdTask(SaveServerIdUseCase.Params(serverId)))
        }
    }

    /**
     * Flattens the nested self-monitoring flag into the save parameters.
     */
    override fun saveServerConfiguration(replayServerConfig: ReplayServerConfig) {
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

    /**
     * Enqueued in this order: earlier sessions are processed before all sessions are cleared, then
     * a sync is queued.
     */
    private fun managePreviousSessions() {
        contextExecutor.execute { context ->
            taskManager.enqueueTask(context, processPreviousSessionsTask())
            taskManager.enqueueTask(context, clearAllSessionsTask())
            taskManager.enqueueTask(context, syncTask())
        }
    }

    private fun createNewSessionEvent(viewMetadata: ViewMetadata, bitmap: Bitmap?) {
        trackingObserverProvider.getTrackingObserver().onGenericEvent(
            Date(),
            EventType.GENERIC_START_SESSION.name,
            viewMetadata,
            false,
            bitmap
        )
    }
}
