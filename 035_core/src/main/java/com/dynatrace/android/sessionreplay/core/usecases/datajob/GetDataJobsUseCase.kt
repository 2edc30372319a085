package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class GetDataJobsUseCase(
    private val dataJobRepository: DataJobRepository,
) : UseCaseNoParams<Result<List<DataJob>, Unit>> {
    override fun start(): Result<List<DataJob>, Unit> {
        // Any repository failure becomes a bare Result.Error with its detail dropped; a success
        // passes its list through unchanged.
        return when (val dataJobResponse = dataJobRepository.getAll()) {
            is Result.Error -> Result.Error()
            is Result.Success -> Result.Success(dataJobResponse.data)
        }
    }
}
