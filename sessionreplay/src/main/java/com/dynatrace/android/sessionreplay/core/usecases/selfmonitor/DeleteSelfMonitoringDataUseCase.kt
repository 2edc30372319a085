/*
 * Deletes exactly the self-monitoring entries the caller passes in, by sending the list straight
 * to the repository.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

internal class DeleteSelfMonitoringDataUseCase(
    private val selfMonitoringRepository: SelfMonitoringRepository,
) : UseCase<DeleteSelfMonitoringDataUseCase.Params, Unit> {

    override fun start(params: Params) {
        // There is no empty-list check here, unlike the cleanup use case, so an empty list still
        // reaches the repository.
        selfMonitoringRepository.delete(params.removeList)
    }

    data class Params(val removeList: List<SelfMonitoringSerializedData>) : UseCase.Params()
}
