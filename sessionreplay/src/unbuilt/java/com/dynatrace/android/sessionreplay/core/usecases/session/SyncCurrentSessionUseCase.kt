/*
 * Syncs the current session: it loads the session by visit id, turns it into a chunk, builds
 * byte-array beacons from it and sends them one at a time. onSendBeaconSuccess and
 * handleDataBeacons call each other, and each round drops the head of the list that was just sent.
 * When all beacons go out, or a beacon after the first one fails, the chunk's screenshots become
 * screenshot jobs and its events are deleted; only full success also syncs the screenshot jobs.
 * Beacons left unsent after such a failure are stored as data jobs. Errors from each step are
 * logged or handed to the beacon error handler, not thrown.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.manager.BeaconErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SaveDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteAllEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.SaveScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.SessionTimeInfo
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.android.sessionreplay.model.SessionState
import java.util.Date

internal class SyncCurrentSessionUseCase(
    private val getSessionUseCase: GetSessionUseCase,
    private val buildBeaconsFromSessionChunkUseCase: BuildBeaconsFromSessionChunkUseCase,
    private val createSessionChunkUseCase: CreateSessionChunkUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val deleteAllEventsUseCase: DeleteAllEventsUseCase,
    private val saveScreenshotJobUseCase: SaveScreenshotJobUseCase,
    private val saveDataJobUseCase: SaveDataJobUseCase,
    private val syncScreenshotJobsUseCase: SyncScreenshotJobsUseCase,
    private val beaconErrorHandler: BeaconErrorHandler,
    private val tenantConfig: TenantConfiguration
) : UseCase<SyncCurrentSessionUseCase.Params, Unit> {

    override fun start(params: Params) {
        val sessionResult = getSessionUseCase.start(GetSessionUseCase.GetSessionParams(params.visitId))
        if (sessionResult is Result.Success) {
            val session = sessionResult.data
            // Only a session in state FULL with at least one event is chunked. Any other session,
            // including a FULL one with no events, takes the else branch and is left untouched.
            if (session.events.isNotEmpty() && session.sessionState == SessionState.FULL) {
                val sessionChunk = createSessionChunkUseCase.start(CreateSessionChunkUseCase.Params(session))
                onCreateSerializedDataUseCaseSuccess(sessionChunk)
            } else {
                DTLogger.info("Not syncing current session ${session.visitId} as it does not have any event")
            }
        }
        if (sessionResult is Result.Error) {
            val error = sessionResult.error
            DTLogger.error("Error getting current session ${params.visitId}: $error")
        }
    }

    private fun onCreateSerializedDataUseCaseSuccess(sessionChunk: SessionChunk) {
        val buildBeaconResult = buildBeaconsFromSessionChunkUseCase.start(BuildBeaconsFromSessionChunkUseCase.Params(sessionChunk))
        if (buildBeaconResult is Result.Success) {
            val beacons: List<ByteArray> = buildBeaconResult.data
            // An empty beacon list stops here: nothing is sent, no jobs are saved and the
            // session's events stay stored.
            if (beacons.isNotEmpty()) {
                sendDataBeaconsFromSession(beacons, sessionChunk)
            } else {
                DTLogger.info("Serialized beacons are empty for sessionChunk ${sessionChunk.visitId}")
            }
        }
        if (buildBeaconResult is Result.Error) {
            val error = buildBeaconResult.error
            DTLogger.error("Error building beacon for sessionChunk ${sessionChunk.visitId}: $error")
        }
    }

    private fun sendDataBeaconsFromSession(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        // The first beacon is sent on its own. If it fails, only the error handler runs, so no
        // data jobs are saved and no events or screenshots are processed.
        val sendResult = sendBeaconUseCase.start(SendBeaconUseCase.Params(sessionChunk.visitId, dataBeaconList.first()))
        if (sendResult is Result.Success) {
            onSendBeaconSuccess(dataBeaconList, sessionChunk)
        }
        if (sendResult is Result.Error) {
            val error = sendResult.error
            beaconErrorHandler.handleApiError("Sending data beacon from session with visitId ${sessionChunk.visitId}", error)
        }
    }

    private fun onSendBeaconSuccess(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        // With beacons [a, b, c], a is sent and the list here becomes [b, c]. Then
        // handleDataBeacons sends b and the list becomes [c]. After c is sent, one element is
        // left, so the sync finishes with screenshot syncing on.
        if (dataBeaconList.size > 1) {
            val newList = dataBeaconList.toMutableList()
            // Arrays compare by reference, so removing the head by value drops exactly index 0.
            // The mutable copy leaves the caller's list unchanged.
            newList.remove(dataBeaconList.first())
            handleDataBeacons(newList, sessionChunk)
        } else {
            finishSyncSession(sessionChunk, true)
        }
    }

    // Sends the remaining beacons one at a time; on failure the unsent ones are stored as data jobs.
    private fun handleDataBeacons(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        val sendResult = sendBeaconUseCase.start(SendBeaconUseCase.Params(sessionChunk.visitId, dataBeaconList.first()))
        if (sendResult is Result.Success) {
            onSendBeaconSuccess(dataBeaconList, sessionChunk)
        }
        if (sendResult is Result.Error) {
            val error = sendResult.error
            // On this path, events are deleted and screenshot jobs are saved before the remaining
            // beacons are stored, and screenshot jobs are not synced.
            finishSyncSession(sessionChunk, false)
            beaconErrorHandler.handleApiError("Sending data beacon from session with visitId ${sessionChunk.visitId}", error)
            // The list still starts with the beacon that just failed, so if [b, c] fails on b,
            // both b and c become data jobs.
            onSendDataBeaconError(dataBeaconList, sessionChunk)
        }
    }

    private fun finishSyncSession(sessionChunk: SessionChunk, syncScreenshotJobs: Boolean) {
        handleSessionScreenshots(sessionChunk, syncScreenshotJobs)
        // Events are deleted only after the screenshot jobs are created. The list passed for
        // deletion is a copy of the chunk's events.
        deleteAllEventsUseCase.start(DeleteAllEventsUseCase.DeleteAllEventsParams(sessionChunk.events.toList()))
    }

    /**
     * Each screenshot gets its own job even if an earlier save failed, because errors are only
     * logged.
     */
    private fun handleSessionScreenshots(sessionChunk: SessionChunk, syncScreenshotJobs: Boolean) {
        sessionChunk.screenshots.forEach {
            createScreenshotJob(sessionChunk.visitId, sessionChunk.visitorId, it)
        }
        if (syncScreenshotJobs) {
            syncScreenshotJobsUseCase.start(SyncScreenshotJobsUseCase.Params(tenantConfig.retentionTimeInMillis))
        }
    }


    /**
     * Each remaining beacon is saved as a separate data job that carries the chunk's start and end
     * times and its visit id. A failed save is logged and the loop goes on.
     */
    private fun onSendDataBeaconError(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        dataBeaconList.forEach { dataBeacon ->
            val sessionTimeInfo = SessionTimeInfo(sessionChunk.startTime, sessionChunk.endTime)
            val result = saveDataJobUseCase.start(SaveDataJobUseCase.SaveDataJobParams(DataJob(1, Date(sessionTimeInfo.startTime), Date(sessionTimeInfo.endTime), dataBeacon, sessionChunk.visitId)))
            if (result is Result.Error) {
                val error = result.error
                DTLogger.error("Error saving data job for beacon ${sessionChunk.visitId}: $error")
            }
        }
    }

    private fun createScreenshotJob(visitId: String, visitorId: String, screenshot: SessionChunk.ScreenshotInfo) {
        // The job identifies the screenshot by visit id, visitor id, md5 and timestamp; no image
        // data is passed.
        val result = saveScreenshotJobUseCase.start(SaveScreenshotJobUseCase.SaveScreenshotJobParams(ScreenshotJob(visitId, visitorId, screenshot.md5, screenshot.timestamp)))
        if (result is Result.Error) {
            val error = result.error
            DTLogger.error("Error saving screenshot job for screenshot ${screenshot.md5}: $error")
        }
    }

    /**
     * Only the visit id is needed, because the session itself is looked up through
     * GetSessionUseCase on each start call.
     */
    data class Params(val visitId: String) : UseCase.Params()
}
