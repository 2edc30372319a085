/*
 * Uploads stored screenshot jobs. It loads all jobs, drops those older than the retention limit,
 * and for each remaining job loads its screenshot bytes, splits them into beacons and sends them
 * in order. A job is deleted only once every one of its beacons is accepted. Control runs start →
 * sendScreenshotJobs → sendScreenshotJob → sendScreenshotJobBeacon → sendBeacons, and each step
 * reports back as a BeaconResult or Result. A STOP_ERROR from any job ends the run, leaving that
 * job and all later jobs stored, while other results let the loop go on to the next job.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.BeaconErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromByteArrayUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetAllScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.utils.bytesToKilobytes
import com.dynatrace.android.sessionreplay.core.utils.currentTime
import com.dynatrace.android.sessionreplay.core.utils.exhaustive
import com.dynatrace.android.sessionreplay.model.APIError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

internal class SyncScreenshotJobsUseCase(
    private val getAllScreenshotJobsUseCase: GetAllScreenshotJobsUseCase,
    private val getScreenshotUseCase: GetScreenshotUseCase,
    private val buildBeaconsFromByteArrayUseCase: BuildBeaconsFromByteArrayUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val deleteScreenshotJobUseCase: DeleteScreenshotJobUseCase,
    private val beaconErrorHandler: BeaconErrorHandler
) : UseCase<SyncScreenshotJobsUseCase.Params, Unit> {

    /**
     * The default of Long.MAX_VALUE means no job counts as expired, because an age can never
     * exceed it.
     */
    data class Params(val maxRetentionTimeInMillis: Long = Long.MAX_VALUE) : UseCase.Params()

    override fun start(params: Params) {
        when (val result = getAllScreenshotJobsUseCase.start()) {
            is Result.Error -> DTLogger.warning("Error getting ScreenshotJobs for sync")
            is Result.Success -> sendScreenshotJobs(result.data, params)
        }
    }

    private fun sendScreenshotJobs(screenshotJobs: List<ScreenshotJob>, params: Params) {
        // Jobs are handled in list order, and the index is used only to mark the final job for the
        // keep-alive decision.
        screenshotJobs.forEachIndexed { index: Int, job: ScreenshotJob ->
            if (job.isExpired(params.maxRetentionTimeInMillis)) {
                DTLogger.sync(
                    "ScreenshotJob for visit id: ${job.visitId} and image id: ${job.screenshotId} " +
                        "is expired and won't be synced"
                )
                // An expired job is deleted without loading or sending its screenshot.
                deleteScreenshotJob(id = job.id)
            } else {
                val result: BeaconResult =
                    sendScreenshotJob(screenshotJob = job, isLastJob = index == screenshotJobs.lastIndex)
                // Only STOP_ERROR halts the run; SUCCESS and any other result returned by the
                // error handler move on to the next job.
                if (result == BeaconResult.STOP_ERROR) {
                    return
                }
            }
        }
    }

    /**
     * Age is the current time minus the job's timestamp, so with a 5000 ms limit a job created
     * 6000 ms ago is expired and one created exactly 5000 ms ago is not.
     */
    private fun ScreenshotJob.isExpired(maxRetentionTime: Long): Boolean {
        return (currentTime() - time.time) > maxRetentionTime
    }

    /**
     * A screenshot that can't be loaded yields STOP_ERROR, so the job stays stored and no later
     * job is attempted.
     */
    private fun sendScreenshotJob(screenshotJob: ScreenshotJob, isLastJob: Boolean): BeaconResult {
        return when (
            val result = getScreenshotUseCase.start(
                GetScreenshotUseCase.Params(
                    screenshotId = screenshotJob.screenshotId,
                    visitId = screenshotJob.visitId
                )
            )
        ) {
            is Result.Error -> BeaconResult.STOP_ERROR
            is Result.Success -> sendScreenshotJobBeacon(screenshotJob, result.data, isLastJob)
        }
    }

    private fun sendScreenshotJobBeacon(
        screenshotJob: ScreenshotJob,
        screenshot: ByteArray,
        isLastJob: Boolean
    ): BeaconResult {
        // The run block logs the screenshot size in kilobytes, then builds beacons tagged with the
        // job's visitor, visit and screenshot ids and its timestamp.
        val serialized: List<ByteArray> = when (val beaconIndexVersion = screenshotJob.run {
            DTLogger.sync(
                "Syncing ScreenshotJob for visit id: $visitId and image id: $screenshotId - " +
                    "${screenshot.size.bytesToKilobytes()}Kb"
            )
            buildBeaconsFromByteArrayUseCase.start(
                BuildBeaconsFromByteArrayUseCase.Params(
                    visitorId = visitorId,
                    visitId = visitId,
                    data = screenshot,
                    screenshotId = screenshotId,
                    timestamp = time.time
                )
            )
        }) {
            is Result.Success -> beaconIndexVersion.data
            // a screenshot that can't be serialized is synced as an empty beacon list
            is Result.Error -> emptyList()
        }

        val result = sendBeacons(
            visitId = screenshotJob.visitId,
            beacons = serialized,
            isLastJob = isLastJob
        )

        // The job is removed only after all its beacons were accepted. On an error it is kept, and
        // the error handler's returned result decides whether the caller stops.
        return when (result) {
            is Result.Success -> {
                deleteScreenshotJob(id = screenshotJob.id)

                BeaconResult.SUCCESS
            }
            is Result.Error -> {
                beaconErrorHandler.handleApiError(
                    operation = "Sending screenshot job with id ${screenshotJob.id}",
                    error = result.error
                )
            }
        }.exhaustive
    }

    private fun sendBeacons(visitId: String, beacons: List<ByteArray>, isLastJob: Boolean): Result<String, APIError> {
        beacons.forEachIndexed { index, byteArray ->
            val isLastBeacon = (index == beacons.lastIndex)

            // The connection is kept alive for all but the final beacon of the final job. A last job
            // with 3 beacons sends true, true, false; earlier jobs send true for all.
            val response: Result<String, APIError> = sendBeaconUseCase.start(
                SendBeaconUseCase.Params(
                    visitId = visitId,
                    data = byteArray,
                    keepConnectionAlive = isLastJob.not() || isLastBeacon.not()
                )
            )

            // Returns at the first failed beacon with its error, so the rest of this job's beacons
            // are not sent; otherwise it returns the last beacon's response.
            if (response is Result.Success && !isLastBeacon) {
                return@forEachIndexed
            } else {
                return response
            }
        }

        // Reached only for an empty beacon list, which therefore counts as success and leads to
        // the job being deleted.
        return Result.Success("")
    }

    /**
     * The result of the delete call is not checked.
     */
    private fun deleteScreenshotJob(id: String) {
        deleteScreenshotJobUseCase.start(
            DeleteScreenshotJobUseCase.DeleteScreenshotJobParams(id = id)
        )
    }
}
