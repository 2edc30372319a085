/*
 * Fetches the stored data jobs and passes them one at a time, in list order, to the single-job
 * sync use case with a shared retention limit. A failed fetch only logs a warning, and nothing is
 * sent.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.beacon.model.BeaconResult
import com.dynatrace.android.sessionreplay.core.usecases.datajob.GetDataJobsUseCase
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class SyncAllDataJobsUseCase(
    private val getDataJobsUseCase: GetDataJobsUseCase,
    private val syncDataJobUseCase: SyncDataJobUseCase
) : UseCaseNoResult<SyncAllDataJobsUseCase.Params> {

    override fun start(params: Params) {

        when (val dataJobsResult = getDataJobsUseCase.start()) {
            is Result.Success -> {
                sendDataJobs(dataJobsResult.data, params)
            }
            is Result.Error -> {
                // The error detail is dropped and not rethrown, so the caller gets no signal that
                // the fetch failed.
                DTLogger.warning("Error getting DataJobs for sync")
            }
        }
    }

    private fun sendDataJobs(dataJobs: List<DataJob>, params: Params) {

        // An empty list sends nothing.
        for (dataJob in dataJobs) {
            val syncResult = syncDataJobUseCase.start(
                SyncDataJobUseCase.Params(params.maxRetentionTimeInMillis, dataJob)
            )
            // A stop error aborts syncing of the remaining jobs
            if (syncResult is Result.Error && syncResult.error == BeaconResult.STOP_ERROR)
                return
        }
    }

    /**
     * The Long.MAX_VALUE default leaves the retention limit effectively unbounded.
     */
    data class Params(val maxRetentionTimeInMillis: Long = Long.MAX_VALUE) : UseCase.Params()
}
