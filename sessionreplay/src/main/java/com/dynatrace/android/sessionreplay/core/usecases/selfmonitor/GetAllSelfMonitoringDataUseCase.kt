/*
 * Returns every stored self-monitoring entry exactly as the repository gives it. Unlike the
 * cleanup use case, it passes any DataError on unchanged.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

internal class GetAllSelfMonitoringDataUseCase(private val selfMonitoringRepository: SelfMonitoringRepository) : UseCaseNoParams<Result<List<SelfMonitoringSerializedData>, DataError>> {

    override fun start(): Result<List<SelfMonitoringSerializedData>, DataError> {
        return selfMonitoringRepository.getAll()
    }
}
