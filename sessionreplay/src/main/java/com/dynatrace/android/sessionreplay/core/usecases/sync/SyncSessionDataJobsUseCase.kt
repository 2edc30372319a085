/*
 * Sends each data job stored for one visit, in order, and sums up the outcome as a SyncJobsResult.
 * A stop error aborts with Stopped, a network error ends the loop early, and any other non-success
 * result just skips that job.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.datajob.GetSessionDataJobsUseCase
import com.dynatrace.android.sessionreplay.model.DataJob

internal class SyncSessionDataJobsUseCase(
    private val getSessionDataJobsUseCase: GetSessionDataJobsUseCase,
    private val syncDataJobUseCase: SyncDataJobUseCase,
) : UseCase<String, SyncJobsResult> {

    override fun start(visitId: String): SyncJobsResult {
        val jobs = getSessionDataJobsUseCase.start(visitId)
        return syncDataJobs(jobs)
    }

    private fun syncDataJobs(jobs: List<DataJob>): SyncJobsResult {
        var successfulBeacons = 0
        for (job in jobs) {
            val result = syncDataJobUseCase.start(SyncDataJobUseCase.Params(job))
            when (result) {
                BeaconResult.SUCCESS -> {
                    successfulBeacons++
                }
                BeaconResult.STOP_ERROR -> {
                    return SyncJobsResult.Stopped
                }
                BeaconResult.NETWORK_ERROR -> break
                else -> {
                    continue
                }
            }
        }

        // The total is the full list size, so an early network error shows as incomplete: 4 jobs
        // with success, success, then a network error give Finished(4, 2).
        return SyncJobsResult.Finished(jobs.size, successfulBeacons)
    }
}
