/*
 * Turns a stored session, looked up by visit id, into persisted upload jobs. It stores one
 * screenshot job per screenshot in a freshly built session chunk and one data job per serialized
 * beacon. start loads the session and fails with NotFound if it is missing or has no events.
 * serializeSession then builds the chunk, stores the screenshot jobs and builds the beacons.
 * Finally each beacon is saved as a data job stamped with the chunk's start time, and only the
 * screenshot-job count is reported back.
 */
package com.dynatrace.android.sessionreplay.core.usecases.syncjob

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SaveDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.StoreScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionChunk
import java.util.Date

internal class CreateSyncJobsUseCase(
    private val getSessionUseCase: GetSessionUseCase,
    private val saveDataJobUseCase: SaveDataJobUseCase,
    private val storeScreenshotJobUseCase: StoreScreenshotJobUseCase,
    private val buildBeaconsFromSessionChunkUseCase: BuildBeaconsFromSessionChunkUseCase,
    private val createSessionChunkUseCase: CreateSessionChunkUseCase
) : UseCase<CreateSyncJobsUseCase.Params, Result<CreateSyncJobsResult, DataError>> {

    @Suppress("ReturnCount")
    override fun start(params: Params): Result<CreateSyncJobsResult, DataError> {
        // Any lookup failure, whatever its underlying error, is reported as NotFound.
        val session = when (val sessionResult = getSessionUseCase.start(GetSessionUseCase.GetSessionParams(params.visitId))) {
            is Result.Success -> sessionResult.data

            is Result.Error -> return Result.Error(DataError.NotFound)
        }

        // A session without events also yields NotFound, so no chunk, screenshot job or beacon is
        // created for it.
        if (session.events.isEmpty()) {
            return Result.Error(DataError.NotFound)
        }

        val serializationResult = serializeSession(session)
        val serializedSessionBeacons = serializationResult.first
        val serializedSessionInfo: SerializedSessionInfo = serializationResult.second

        // serializeSession always fills sessionChunk, so this block runs; if beacon building
        // failed the list is empty and no data jobs are stored.
        serializedSessionInfo.sessionChunk?.let {
            // Every beacon gets the same chunk time window, so the resulting data jobs differ only
            // in their payload.
            serializedSessionBeacons.forEach { beacon ->
                val sessionTimeInfo = SessionTimeInfo(startTime = it.startTime, endTime = it.endTime)
                storeSyncDataJobs(beacon, session, sessionTimeInfo)
            }
        }

        // Success is returned even when some screenshot stores or the beacon build failed; for
        // example, three screenshots with one failed store give screenshotJobCount = 2.
        return Result.Success(CreateSyncJobsResult(screenshotJobCount = serializedSessionInfo.screenshotJobCount))
    }

    private fun serializeSession(session: Session): Pair<List<ByteArray>, SerializedSessionInfo> {
        var screenshotJobCount = 0
        val sessionChunk = createSessionChunkUseCase.start(CreateSessionChunkUseCase.Params(session))

        // Screenshot jobs are stored before beacons are built, so they stay persisted even if
        // beacon building later fails.
        sessionChunk.screenshots.forEach {
            val wasJobCreated = createScreenshotJob(sessionChunk.visitId, sessionChunk.visitorId, it)
            screenshotJobCount += if (wasJobCreated) 1 else 0
        }

        return Pair(
            buildBeaconsFromJson(sessionChunk),
            SerializedSessionInfo(sessionChunk = sessionChunk, screenshotJobCount = screenshotJobCount)
        )
    }

    /**
     * Returns true only when the store use case succeeds; a failure is logged with the
     * screenshot's md5, which also serves as the job's screenshotId.
     */
    private fun createScreenshotJob(visitId: String, visitorId: String, screenshot: SessionChunk.ScreenshotInfo): Boolean {
        val screenshotJob = ScreenshotJob(
            screenshotId = screenshot.md5,
            time = screenshot.timestamp,
            visitId = visitId,
            visitorId = visitorId
        )

        val result = storeScreenshotJobUseCase.start(screenshotJob)

        return when (result) {
            is Result.Success -> true

            is Result.Error -> {
                val error = result.error
                DTLogger.error("Error saving screenshot job for screenshot ${screenshot.md5}: $error")
                false
            }
        }
    }

    /**
     * A build error is turned into an empty list, so start stores no data jobs yet still reports
     * success.
     */
    private fun buildBeaconsFromJson(sessionChunk: SessionChunk): List<ByteArray> {
        return when (val result = buildBeaconsFromSessionChunkUseCase.start(BuildBeaconsFromSessionChunkUseCase.Params(sessionChunk))) {
            is Result.Success -> result.data

            is Result.Error -> emptyList()
        }
    }

    private fun storeSyncDataJobs(
        beacon: ByteArray,
        session: Session,
        sessionTimeInfo: SessionTimeInfo
    ) {
        // protocolVersion is fixed at 1, and the chunk's endTime is not carried into the job.
        val dataJob = DataJob(
            protocolVersion = 1,
            startTime = Date(sessionTimeInfo.startTime),
            data = beacon,
            visitId = session.visitId
        )

        // The result of storing the job is ignored.
        saveDataJobUseCase.start(SaveDataJobUseCase.SaveDataJobParams(dataJob))
    }

    /**
     * Identifies the session to sync by its visit id.
     */
    data class Params(
        val visitId: String
    ) : UseCase.Params()
}
