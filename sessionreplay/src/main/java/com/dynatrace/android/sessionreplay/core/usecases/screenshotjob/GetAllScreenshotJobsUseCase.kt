/*
 * Reads all stored screenshot jobs from the repository and returns them. On success the list is
 * kept as is; on failure the repository's error detail is replaced with Unit.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshotjob

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

internal class GetAllScreenshotJobsUseCase(private val screenshotJobRepository: ScreenshotJobRepository) :
    UseCaseNoParams<Result<List<ScreenshotJob>, Unit>> {
    override fun start(): Result<List<ScreenshotJob>, Unit> {
        // The error payload is dropped here, so callers can only tell that loading failed, not
        // why.
        return when (val result = screenshotJobRepository.getAll()) {
            is Result.Success -> Result.Success(result.data)
            is Result.Error -> Result.Error(Unit)
        }
    }
}
