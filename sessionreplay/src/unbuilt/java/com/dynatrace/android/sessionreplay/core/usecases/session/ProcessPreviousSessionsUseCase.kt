/*
 * Turns stored sessions in the FULL state into saved upload jobs. start fetches all sessions and
 * builds one chunk for each full session. For each chunk it saves one screenshot job per
 * screenshot and one data job per beacon built from the chunk. Within a session, screenshot jobs
 * are saved before data jobs, and sessions in any other state are skipped.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SaveDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.SaveScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.android.sessionreplay.model.SessionState
import java.io.Serializable
import java.util.Date

internal class ProcessPreviousSessionsUseCase(
    private val getAllSessionsUC: GetAllSessionsUseCase,
    private val createSessionChunkUC: CreateSessionChunkUseCase,
    private val buildDataBeaconsFromChunkUC: BuildBeaconsFromSessionChunkUseCase,
    private val saveScreenshotJobUC: SaveScreenshotJobUseCase,
    private val saveDataJobUC: SaveDataJobUseCase
) : UseCaseNoParamsNorResult {

    override fun start() {

        // When getOrNull returns null, the safe call skips the loop, so no session is processed
        // and nothing is thrown here.
        getAllSessionsUC.start().getOrNull()?.forEach {
            if (it.sessionState == SessionState.FULL) {
                val sessionChunk = createSessionChunkUC.start(
                    CreateSessionChunkUseCase.Params(it)
                )
                saveScreenshotJobs(sessionChunk)
                saveDataJobs(sessionChunk)
            }
        }
    }

    /**
     * Each screenshot becomes a job keyed by the chunk's visit and visitor ids plus the
     * screenshot's md5 and timestamp, and an empty screenshot list saves nothing.
     */
    private fun saveScreenshotJobs(sessionChunk: SessionChunk) {
        sessionChunk.screenshots.forEach {
            saveScreenshotJobUC.start(
                SaveScreenshotJobUseCase.SaveScreenshotJobParams(
                    job = ScreenshotJob(
                        sessionChunk.visitId,
                        sessionChunk.visitorId,
                        it.md5,
                        it.timestamp
                    )
                )
            )
        }
    }

    private fun saveDataJobs(sessionChunk: SessionChunk) {
        buildDataBeaconsFromChunkUC.start(BuildBeaconsFromSessionChunkUseCase.Params(sessionChunk)).apply {
            // Only a successful beacon build produces jobs. Any other result is dropped without
            // notice, so none of that chunk's data jobs are saved.
            if (this is Result.Success) {
                // Each beacon gets its own data job, which carries the chunk's start and end times
                // wrapped as Dates and the chunk's visit id. The leading 1 is the same for every
                // job.
                this.data.forEach { beacon ->
                    saveDataJobUC.start(
                        SaveDataJobUseCase.SaveDataJobParams(
                            job = DataJob(
                                1,
                                Date(sessionChunk.startTime),
                                Date(sessionChunk.endTime),
                                beacon,
                                sessionChunk.visitId
                            )
                        )
                    )
                }
            }
        }
    }
}
