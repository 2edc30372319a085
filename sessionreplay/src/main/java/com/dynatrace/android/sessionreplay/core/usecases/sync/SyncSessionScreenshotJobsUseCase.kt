/*
 * Uploads the stored screenshots of one visit: each job's image is loaded from storage, split into
 * beacons and sent beacon by beacon, and the job is deleted once its last beacon goes through. The
 * fields below are run state shared between start and the nested callbacks, which record successes
 * and the kind of send failure. Start reads the flags after each job to decide whether to go on.
 * Storage and serialization errors are only logged, and the loop moves on to the next job.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromByteArrayUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetSessionScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.utils.bytesToKilobytes
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

@Suppress("LongParameterList")
internal class SyncSessionScreenshotJobsUseCase(
    private val getSessionScreenshotJobsUseCase: GetSessionScreenshotJobsUseCase,
    private val getScreenshotUseCase: GetScreenshotUseCase,
    private val buildBeaconsFromByteArrayUseCase: BuildBeaconsFromByteArrayUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val deleteScreenshotJobUseCase: DeleteScreenshotJobUseCase,
    private val sessionErrorHandler: SessionErrorHandler,
) : UseCase<String, SyncJobsResult> {

    /**
     * Counts the jobs whose last beacon was sent; together with the two flags it belongs to a
     * single start call and is reset there.
     */
    private var successJobs = 0
    private var stopped = false
    private var jobFailed = false

    override fun start(visitId: String): SyncJobsResult {
        // Counters and flags describe a single visit's run only
        successJobs = 0
        stopped = false
        jobFailed = false

        val screenshotJobs = getSessionScreenshotJobsUseCase.start(visitId)

        // withIndex gives the position needed to spot the last job, which decides when the
        // connection may close.
        for ((index, job) in screenshotJobs.withIndex()) {
            val isLastJob = index == screenshotJobs.lastIndex
            getScreenshotUseCase.start(
                GetScreenshotUseCase.Params(
                    screenshotId = job.screenshotId,
                    visitId = job.visitId,
                ),
            ).onSuccess { screenshot ->
                onScreenshotRetrieved(job, screenshot, isLastJob)
            }.onError { error ->
                DTLogger.error("Error retrieving screenshot ${job.screenshotId} from storage")
            }

            // jobFailed is tested first, so if both flags were set the run ends as Finished rather
            // than Stopped; for example, 3 jobs where the second hits a non-stop error give
            // Finished(3, 1).
            if (jobFailed) {
                break
            }
            if (stopped) {
                return SyncJobsResult.Stopped
            }
        }

        return SyncJobsResult.Finished(screenshotJobs.size, successJobs)
    }

    private fun onScreenshotRetrieved(
        screenshotJob: ScreenshotJob,
        screenshot: ByteArray,
        isLastJob: Boolean,
    ) {
        buildBeaconsFromByteArrayUseCase.start(
            BuildBeaconsFromByteArrayUseCase.Params(
                visitorId = screenshotJob.visitorId,
                visitId = screenshotJob.visitId,
                image = screenshot,
                screenshotId = screenshotJob.screenshotId,
                time = screenshotJob.time.time,
            ),
        )
            .onSuccess { beacons ->
                onBeaconsSerialized(screenshotJob, screenshot, beacons, isLastJob)
            }
            .onError { error ->
                DTLogger.error("Error serializing beacons for screenshot ${screenshotJob.screenshotId}")
            }
    }

    private fun onBeaconsSerialized(
        screenshotJob: ScreenshotJob,
        screenshot: ByteArray,
        beacons: List<ByteArray>,
        isLastJob: Boolean,
    ) {
        DTLogger.sync(
            "Syncing ScreenshotJob for visit id: ${screenshotJob.visitId} and image id: ${screenshotJob.screenshotId} - ${bytesToKilobytes(screenshot.size)}Kb",
        )

        for ((index, beacon) in beacons.withIndex()) {
            val isLastBeacon = index == beacons.lastIndex

            // Only the final beacon of the final job asks to close the connection: for 2 jobs
            // where the second has 3 beacons, just that job's beacon at index 2 sends false.
            sendBeaconUseCase.start(
                SendBeaconUseCase.Params(
                    visitId = screenshotJob.visitId,
                    data = beacon,
                    keepConnectionAlive = !(isLastJob && isLastBeacon),
                ),
            ).onSuccess {
                // A job counts as done only when its last beacon succeeds, so a job split into
                // several beacons is counted and deleted once, after the final one.
                if (isLastBeacon) {
                    successJobs++
                    deleteScreenshotJobUseCase.start(
                        DeleteScreenshotJobUseCase.DeleteScreenshotJobParams(screenshotJob.id),
                    )
                }
            }.onError { error ->
                when (
                    sessionErrorHandler.handleBeaconError(
                        "Sending data job with id ${screenshotJob.id}",
                        error,
                    )
                ) {
                    // The error handler classifies the failure: a stop result makes start return
                    // Stopped, and any other result ends the run with Finished after the current
                    // job.
                    BeaconResult.STOP_ERROR -> {
                        DTLogger.error("Stop received sending beacon")
                        stopped = true
                    }
                    else -> {
                        DTLogger.error("Error sending beacon")
                        jobFailed = true
                    }
                }
            }
        }
    }
}
