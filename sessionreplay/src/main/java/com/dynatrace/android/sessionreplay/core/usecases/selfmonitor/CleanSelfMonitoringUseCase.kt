/*
 * Deletes self-monitoring entries older than a maximum age and reports both the entries kept and
 * the entries removed. start loads every stored entry from the repository and hands the list to
 * cleanSelfMonitoring, which splits it by creation time and deletes the old part. If loading
 * fails, nothing is deleted and the caller gets SelfMonitoringError.NotFound.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.CleanSelfMonitoringResult
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SelfMonitoringError
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

internal class CleanSelfMonitoringUseCase(
    private val selfMonitoringRepository: SelfMonitoringRepository,
    private val maxTime: Long = MAX_SELF_MONITORING_AGE_MILLIS,
) : UseCaseNoParams<Result<CleanSelfMonitoringResult, SelfMonitoringError>> {

    /**
     * The repository's own error is not passed on, so every load failure looks the same to
     * callers.
     */
    override fun start(): Result<CleanSelfMonitoringResult, SelfMonitoringError> = when (val result = selfMonitoringRepository.getAll()) {
        is Result.Error -> Result.Error(SelfMonitoringError.NotFound)
        is Result.Success -> cleanSelfMonitoring(result.data)
    }

    private fun cleanSelfMonitoring(all: List<SelfMonitoringSerializedData>): Result<CleanSelfMonitoringResult, SelfMonitoringError> {
        val toKeep = mutableListOf<SelfMonitoringSerializedData>()
        val toRemove = mutableListOf<SelfMonitoringSerializedData>()
        // An entry is removed only if it is strictly older than the cutoff. With the default age
        // of 604800000 ms (seven days), an entry created eight days ago is removed and one created
        // six days ago is kept.
        all.forEach { selfmoSerializedData ->
            if (selfmoSerializedData.creationTime < System.currentTimeMillis() - maxTime) toRemove.add(selfmoSerializedData) else toKeep.add(selfmoSerializedData)
        }
        // The delete call is skipped when nothing is old enough, so the repository is not touched
        // on an empty or all-recent list.
        if (!toRemove.isNullOrEmpty()) selfMonitoringRepository.delete(toRemove)
        return Result.Success(CleanSelfMonitoringResult(toKeep, toRemove))
    }

    companion object {
        private const val MAX_SELF_MONITORING_AGE_MILLIS = 604800000L
    }
}
