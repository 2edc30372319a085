package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteDataJobUseCase
import com.dynatrace.android.sessionreplay.core.utils.currentTime
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class SyncDataJobUseCase(
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val removeDataJobUseCase: DeleteDataJobUseCase,
    private val sessionErrorHandler: SessionErrorHandler
) : UseCase<SyncDataJobUseCase.Params, BeaconResult> {

    override fun start(params: Params): BeaconResult {

        // An expired job is deleted without being sent, and EXPIRED is returned so the caller
        // moves on to the next job.
        if (isExpired(params.dataJob, params.maxRetentionTimeInMillis)) {
            DTLogger.sync("DataJob for visit id: ${params.dataJob.visitId} is expired and won't be synced")
            removeDataJob(params.dataJob.id)
            return BeaconResult.EXPIRED
        }

        return sendBeacon(params.dataJob)
    }

    /**
     * Age counts from the job's start time. With now 10_000 ms, startTime 4_000 and a limit of 5_000,
     * the age of 6_000 is past the limit, so the job is expired. An age equal to the limit still
     * syncs.
     */
    private fun isExpired(dataJob: DataJob, maxRetentionTime: Long) =
        currentTime() - dataJob.startTime.time > maxRetentionTime

    private fun sendBeacon(dataJob: DataJob): BeaconResult {
        DTLogger.sync("Syncing data job for visit id: ${dataJob.visitId}")
        val beaconResult =
            sendBeaconUseCase.start(SendBeaconUseCase.Params(dataJob.visitId, dataJob.data))

        return when (beaconResult) {
            is Result.Success -> {
                // The job is deleted only after a successful send; on error it stays stored.
                removeDataJob(dataJob.id)
                BeaconResult.SUCCESS
            }
            is Result.Error -> {
                // The handler's BeaconResult is returned to the caller, and STOP_ERROR makes
                // SyncSessionDataJobsUseCase stop syncing the remaining jobs.
                sessionErrorHandler.handleBeaconError("Sending data job with id ${dataJob.id}", beaconResult.error)
            }
        }
    }

    private fun removeDataJob(id: String) {
        removeDataJobUseCase.start(DeleteDataJobUseCase.DeleteDataJobParams(id))
    }

    data class Params(
        val dataJob: DataJob,
        val maxRetentionTimeInMillis: Long = Long.MAX_VALUE
    ) : UseCase.Params()
}
