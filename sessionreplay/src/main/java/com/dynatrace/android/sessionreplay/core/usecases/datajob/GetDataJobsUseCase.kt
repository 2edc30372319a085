/*
 * Reads all data jobs from the repository and always wraps them in Result.Success, so this use
 * case never returns a failure to its caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.datajob

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class GetDataJobsUseCase(
    private val dataJobRepository: DataJobRepository,
) : UseCaseNoParams<Result<List<DataJob>, Unit>> {
    /**
     * Whatever getAll returns, including an empty list, becomes the Success value as is.
     */
    override fun start(): Result<List<DataJob>, Unit> {
        // The repository list is passed through unchanged.
        return Result.Success(dataJobRepository.getAll())
    }
}
