/*
 * Deletes one screenshot by id through the image repository and returns nothing, so callers cannot
 * tell whether anything was found or removed.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository

internal class DeleteScreenshotUseCase(private val imageRepository: ImageRepository) :
    UseCase<DeleteScreenshotUseCase.Params, Unit> {

    override fun start(params: Params) {
        imageRepository.delete(imageId = params.screenshotId)
    }

    data class Params(val screenshotId: String) : UseCase.Params()
}
