/*
 * Loads all self-monitoring records of the full-session-metric type for one visit id and hands
 * back the repository's result unchanged, success list or data error, without logging or
 * unwrapping it, so errors are left for the caller to handle.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType

internal class GetSessionSelfMonitoringDataUseCase(
    private val selfMonitoringRepository: SelfMonitoringRepository
) : UseCase<String, Result<List<SelfMonitoringSerializedData>, DataError>> {

    override fun start(visitId: String): Result<List<SelfMonitoringSerializedData>, DataError> {
        return selfMonitoringRepository.getAll(visitId, SelfMonitoringType.FULL_SESSION_METRIC)
    }
}
