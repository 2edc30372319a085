/*
 * Use case that forwards one job id to the repository's delete call and reports no outcome back.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository

internal class DeleteDataJobUseCase(
    private val dataJobRepository: DataJobRepository,
) : UseCase<DeleteDataJobUseCase.DeleteDataJobParams, Unit> {

    override fun start(params: DeleteDataJobParams) {
        dataJobRepository.delete(params.dataJobId)
    }

    /**
     * A plain class rather than a data class, so two Params with the same id are not equal.
     */
    class DeleteDataJobParams(val dataJobId: String) : UseCase.Params()
}
