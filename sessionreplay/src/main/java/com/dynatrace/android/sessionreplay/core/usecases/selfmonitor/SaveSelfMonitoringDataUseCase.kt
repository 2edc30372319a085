/*
 * Stamps the caller's visit id, serialized text and monitoring type with the current wall-clock
 * time in epoch milliseconds. It stores that record through the repository and returns the
 * repository's result unchanged, success or `DataError`.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType
import java.util.Date

internal class SaveSelfMonitoringDataUseCase(private val selfMonitoringRepository: SelfMonitoringRepository) :
    UseCase<SaveSelfMonitoringDataUseCase.Params, Result<SelfMonitoringSerializedData, DataError>> {
    override fun start(params: Params): Result<SelfMonitoringSerializedData, DataError> {
        val selfMoData =
            SelfMonitoringSerializedData(
                params.visitId,
                Date().time,
                params.serializedStr,
                params.type,
            )
        return selfMonitoringRepository.create(selfMoData)
    }

    /**
     * Input for `start`. The timestamp is not part of it, because `start` takes it at the moment
     * of saving.
     */
    data class Params(
        val visitId: String,
        val serializedStr: String,
        val type: SelfMonitoringType,
    ) : UseCase.Params()
}
