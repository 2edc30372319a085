/*
 * Syncs the current session when it is marked full by sending beacons, one at a time, that are
 * built from a new chunk of the session. First the session is loaded, a chunk is cut from it, the
 * stored last-event time is moved to the chunk's end, and the expiry check runs before anything is
 * sent. After each successful send, the session is flagged as partially sent and the remaining
 * beacons are sent recursively. When all sends succeed, screenshot jobs are stored and synced and
 * the chunk's events are deleted. When a later beacon fails, the same cleanup runs without the
 * sync, and the unsent beacons are saved as data jobs.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SaveDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.StoreScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CheckSessionExpiredUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionLastEventTimeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionPartiallySentUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.model.APIError
import com.dynatrace.android.sessionreplay.model.BeaconSerializationError.BeaconSerialization
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.android.sessionreplay.model.Session
import java.util.Date
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.android.sessionreplay.model.SessionState

internal class SyncCurrentSessionUseCase(
    private val getSessionUseCase: GetSessionUseCase,
    private val updateSessionLastEventTimeUseCase: UpdateSessionLastEventTimeUseCase,
    private val checkSessionExpiredUseCase: CheckSessionExpiredUseCase,
    private val updateSessionPartiallySentUseCase: UpdateSessionPartiallySentUseCase,
    private val buildBeaconsFromSessionChunkUseCase: BuildBeaconsFromSessionChunkUseCase,
    private val createSessionChunkUseCase: CreateSessionChunkUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val deleteEventsUseCase: DeleteEventsUseCase,
    private val storeScreenshotJobUseCase: StoreScreenshotJobUseCase,
    private val saveDataJobUseCase: SaveDataJobUseCase,
    private val syncSessionScreenshotJobsUseCase: SyncSessionScreenshotJobsUseCase,
    private val sessionErrorHandler: SessionErrorHandler
) : UseCaseNoResult<String> {


    override fun start(visitId: String) {


        when (val result: Result<Session, DataError> = getSessionUseCase.start(visitId)) {
            is Result.Success -> {
                // Only a session whose state is FULL is synced. Any other state returns without
                // touching chunks, beacons or events.
                if (result.data.sessionState != SessionState.FULL) {
                    DTLogger.info("Current session is not full, ignoring current sync")
                    return
                }
                onGetSession(result.data)
            }
            is Result.Error -> DTLogger.error("Error getting current session $visitId: ${result.error}")
        }
    }

    private fun onGetSession(session: Session) {
        // A chunk is cut from the session. When none is produced, only the expiry check runs, on
        // the session as stored. The elvis branch fires only for a null chunk, because the let
        // block ends in checkExpired, which yields Unit and never null.
        createSessionChunkUseCase.start(CreateSessionChunkUseCase.Params(session))
            ?.let { sessionChunk ->
                updateSessionLastEventTimeUseCase.start(
                    UpdateSessionLastEventTimeUseCase.Params(
                        sessionChunk.visitId,
                        sessionChunk.endTime
                    )
                )
                // Expiry is judged from the chunk's end time instead of the stored timestamp,
                // which matches the update just made.
                checkExpired(session.copy(lastEventTimestamp = sessionChunk.endTime)) {
                    onNotExpiredSession(
                        sessionChunk
                    )
                }
            }
            ?: checkExpired(session)
    }

    private fun checkExpired(session: Session, onNotExpired: () -> Unit = {}) {
        // Comparing with true makes a null or false answer count as not expired. An expired
        // session goes to the error handler and the callback is skipped.
        if(checkSessionExpiredUseCase.start(session) == true){
            sessionErrorHandler.handleExpiredError()
            return
        }
        onNotExpired()
    }

    private fun onNotExpiredSession(sessionChunk: SessionChunk) {
        val result: Result<List<ByteArray>, BeaconSerialization> =
            buildBeaconsFromSessionChunkUseCase.start(BuildBeaconsFromSessionChunkUseCase.Params(sessionChunk))
        when (result) {
            is Result.Success -> {
                val dataBeaconList: List<ByteArray> = result.data
                // An empty list is only logged, so the chunk's events stay undeleted and no
                // screenshot jobs are stored.
                if (dataBeaconList.isNotEmpty()) {
                    sendDataBeaconsFromSession(dataBeaconList, sessionChunk)
                } else {
                    DTLogger.info("Serialized beacons are empty for sessionChunk ${sessionChunk.visitId}")
                }
            }
            is Result.Error -> DTLogger.error(
                "Error building beacon for sessionChunk ${sessionChunk.visitId}: ${result.error}"
            )
        }
    }


    private fun sendDataBeaconsFromSession(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        // Only the first beacon is sent here. If it fails, calling the error handler is the only
        // step taken: no events are deleted and no data jobs are saved.
        val result: Result<String, APIError> = sendBeaconUseCase.start(SendBeaconUseCase.Params(sessionChunk.visitId, dataBeaconList.first()))
        when (result) {
            is Result.Success -> onSendBeaconSuccess(dataBeaconList, sessionChunk)
            is Result.Error ->
                sessionErrorHandler.handleBeaconError("Sending data beacon from session with visitId ${sessionChunk.visitId}", result.error)
        }
    }

    private fun onSendBeaconSuccess(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        // This runs after every successful send, so the session stays flagged as partially sent
        // even if later beacons fail.
        updateSessionPartiallySentUseCase.start(UpdateSessionPartiallySentUseCase.Params(sessionChunk.visitId, isPartiallySent = true))

        // Drop the beacon just sent and continue with the remaining ones
        if (dataBeaconList.size > 1) {
            val thisDataBeaconList = dataBeaconList.toMutableList()
            // ByteArray equality is by reference, so this removes exactly the sent array at index
            // 0. With three beacons: send A, recurse with [B, C], send B, recurse with [C], send
            // C, then finish.
            thisDataBeaconList.remove(dataBeaconList.first())
            handleDataBeacons(thisDataBeaconList, sessionChunk)
        } else {
            // This is reached only after the last beacon succeeds, so it is the only path that
            // also syncs screenshot jobs.
            finishSyncSession(sessionChunk, syncScreenshotJobs = true)
        }
    }

    private fun handleDataBeacons(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        when (val result = sendBeaconUseCase.start(SendBeaconUseCase.Params(sessionChunk.visitId, dataBeaconList.first()))) {
            is Result.Success -> onSendBeaconSuccess(dataBeaconList, sessionChunk)
            is Result.Error -> {
                // Screenshot jobs are stored and events are deleted as on success, but without
                // syncing screenshot jobs. The failed beacon is still first in the list.
                finishSyncSession(sessionChunk, syncScreenshotJobs = false)

                sessionErrorHandler.handleBeaconError("Sending data beacon from session with visitId ${sessionChunk.visitId}", result.error)

                // Every beacon not yet sent is saved, the failed one included, so its data stays
                // stored after the chunk's events are deleted.
                onSendDataBeaconError(dataBeaconList, sessionChunk)
            }
        }
    }

    private fun finishSyncSession(sessionChunk: SessionChunk, syncScreenshotJobs: Boolean) {
        // Screenshot jobs are stored for every screenshot in the chunk before the events are
        // deleted. Storage errors are only logged and do not stop the deletion.
        handleSessionScreenshots(sessionChunk, syncScreenshotJobs)

        deleteEventsUseCase.start(sessionChunk.events.toCollection(ArrayList()))
    }

    private fun handleSessionScreenshots(sessionChunk: SessionChunk, syncScreenshotJobs: Boolean) {
            sessionChunk.screenshots.forEach { screenshot ->
                createScreenshotJob(
                    sessionChunk.visitId,
                    sessionChunk.visitorId,
                    screenshot
                )
            }
            if (syncScreenshotJobs) {
                syncSessionScreenshotJobsUseCase.start(sessionChunk.visitId)
            }
    }

    private fun onSendDataBeaconError(dataBeaconList: List<ByteArray>, sessionChunk: SessionChunk) {
        // Each save failure is logged and the loop continues, so one failed save does not skip the
        // remaining beacons.
        dataBeaconList.forEach { dataBeacon ->
            when (val result =
                saveDataJobUseCase.start(
                    SaveDataJobUseCase.SaveDataJobParams(
                        DataJob(
                            1,
                            dataBeacon,
                            sessionChunk.visitId,
                            Date(sessionChunk.startTime)
                        )
                    )
                )
            ) {
                is Result.Success -> Unit

                is Result.Error ->
                    DTLogger.error("Error saving data job for beacon ${sessionChunk.visitId}: ${result.error}")
            }
        }

    }

    private fun createScreenshotJob(
        visitId: String,
        visitorId: String,
        screenshot: SessionChunk.ScreenshotInfo
    ) {
        // Each screenshot is stored as a job keyed by visit, visitor, its md5 and its timestamp.
        // Failures are only logged.
        when (val result =
            storeScreenshotJobUseCase.start(
                ScreenshotJob(visitId, visitorId, screenshot.md5, screenshot.timestamp)
            )
        ) {
            is Result.Success ->
                Unit

            is Result.Error ->
                DTLogger.error("Error storing screenshot job for screenshot ${screenshot.md5}: ${result.error}")
        }
    }
}
