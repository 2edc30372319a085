/*
 * Removes a single screenshot job, identified by its id string, by passing that id to the
 * repository's delete. Nothing is returned to the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshotjob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository

internal class DeleteScreenshotJobUseCase(private val screenshotJobRepository: ScreenshotJobRepository) :
    UseCase<DeleteScreenshotJobUseCase.DeleteScreenshotJobParams, Unit> {

    internal class DeleteScreenshotJobParams(val id: String) : UseCase.Params()

    override fun start(params: DeleteScreenshotJobParams) {
        screenshotJobRepository.delete(params.id)
    }
}
