/*
 * Persists one screenshot job by passing it to the repository's create and returning that call's
 * Result unchanged. The caller therefore gets either the job the repository returned or its
 * DataError.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshotjob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

internal class SaveScreenshotJobUseCase(private val screenshotJobRepository: ScreenshotJobRepository) :
    UseCase<SaveScreenshotJobUseCase.SaveScreenshotJobParams, Result<ScreenshotJob, DataError>> {

    /**
     * Wraps the job to save so this use case fits the UseCase params contract.
     */
    internal class SaveScreenshotJobParams(val screenshotJob: ScreenshotJob) : UseCase.Params()

    override fun start(params: SaveScreenshotJobParams): Result<ScreenshotJob, DataError> =
        screenshotJobRepository.create(params.screenshotJob)
}
