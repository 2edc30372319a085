/*
 * Uploads stored session replay data jobs one at a time, and deletes each job once it is sent or
 * once it has outlived the retention window. start fetches the jobs through GetDataJobsUseCase,
 * and sendDataJobs then walks them in list order, checking expiry before any upload. sendBeacon
 * removes a job after a successful upload and passes failures to checkSendBeaconError, which
 * decides whether the loop must stop. A license error wipes all sync data and an emergency stop
 * halts TaskManagerImpl, and both end the loop; other errors leave the job stored and move on to
 * the next one.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.executor.TaskManagerImpl
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.GetDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.utils.exhaustive
import com.dynatrace.android.sessionreplay.core.utils.currentTime
import com.dynatrace.android.sessionreplay.model.APIError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class SyncDataJobsUseCase(
    private val getDataJobsUseCase: GetDataJobsUseCase,
    private val sendBeaconUseCase: SendBeaconUseCase,
    private val removeDataJobUseCase: DeleteDataJobUseCase,
    private val deleteAllSyncDataUseCase: DeleteAllSyncDataUseCase,
) : UseCase<SyncDataJobsUseCase.Params, Unit> {
    override fun start(params: Params) {
        when (val result = getDataJobsUseCase.start(UseCase.EmptyParams)) {
            is Result.Success -> {
                sendDataJobs(result.data, params)
            }

            is Result.Error -> {
                // A failed fetch only logs a warning, so nothing is sent and nothing is deleted on
                // this run.
                DTLogger.warning("Error getting DataJob for sync")
            }
        }
    }

    private fun sendDataJobs(
        dataJobs: List<DataJob>,
        params: Params,
    ) {
        for (job in dataJobs) {
            val syncStopped =
                when {
                    // Expired jobs are deleted without an upload attempt and yield false, so they
                    // never stop the loop.
                    isExpired(job, params.maxRetentionTimeInMillis) -> {
                        DTLogger.sync("DataJob for visit id: ${job.visitId} is expired and won't be synced")
                        removeDataJob(job.id)
                        false
                    }
                    else -> {
                        sendBeacon(job)
                    }
                }

            // Jobs after the stopping one are left untouched for this run.
            if (syncStopped) break
        }
    }

    private fun isExpired(job: DataJob, maxRetentionTime: Long): Boolean {
        // A job counts as expired only when its age is strictly greater than the limit: with now =
        // 10000, endTime = 4000 and a limit of 5000, the age is 6000 and the job is expired, while
        // an age of exactly 5000 is not. With the default Long.MAX_VALUE, no job ever counts as
        // expired.
        return currentTime() - job.endTime.time > maxRetentionTime
    }

    // Returns true when syncing of the remaining data jobs must stop.
    private fun sendBeacon(job: DataJob): Boolean {
        DTLogger.sync("Syncing data job for visit id: ${job.visitId}")
        when (val response = sendBeaconUseCase.start(params = SendBeaconUseCase.Params(visitId = job.visitId, data = job.data))) {
            is Result.Success -> {
                removeDataJob(job.id)
            }
            is Result.Error -> {
                return checkSendBeaconError(job, response)
            }
        }.exhaustive
        return false
    }

    private fun checkSendBeaconError(
        job: DataJob,
        response: Result.Error<String, APIError>,
    ): Boolean {
        when (val error = response.error) {
            is APIError.ServerError -> {
                DTLogger.error("Error ${error.statusCode} sending beacon for data job id: ${job.id}")
            }

            is APIError.NetworkError -> {
                DTLogger.error("Error sending beacon for data job id: ${job.id}")
            }

            is APIError.InvalidParameter -> {
                DTLogger.error("Invalid parameter sending data job ${job.id}: ${error.message}")
            }

            is APIError.LicenseError -> {
                DTLogger.error("Invalid license response sending beacon for data job id: ${job.id}")
                // The current job is removed along with all other sync data, so it is not deleted
                // one by one.
                deleteAllSyncDataUseCase.start(UseCase.EmptyParams)
                return true
            }

            is APIError.EmergencyStop -> {
                DTLogger.error("Emergency stop response sending beacon for data job id: ${job.id}")
                // Stops task execution globally, not just this sync pass.
                TaskManagerImpl.stop()
                return true
            }

            is APIError.InvalidResponseFormat -> {
                DTLogger.error("Invalid response format")
            }
        }
        return false
    }

    private fun removeDataJob(id: String) {
        removeDataJobUseCase.start(DeleteDataJobUseCase.DeleteDataJobParams(id))
    }

    /**
     * The default makes retention unlimited, so jobs are deleted only after a successful upload.
     */
    data class Params(val maxRetentionTimeInMillis: Long = Long.MAX_VALUE) : UseCase.Params()
}
