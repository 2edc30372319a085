/*
 * Fetches the data jobs stored for one visit by passing the visit id straight to the repository
 * lookup, with no filtering or change to the result.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.model.DataJob

internal class GetSessionDataJobsUseCase(
    private val dataJobRepository: DataJobRepository,
) : UseCase<String, List<DataJob>> {

    override fun start(visitId: String): List<DataJob> {
        return dataJobRepository.getByVisitId(visitId)
    }
}
