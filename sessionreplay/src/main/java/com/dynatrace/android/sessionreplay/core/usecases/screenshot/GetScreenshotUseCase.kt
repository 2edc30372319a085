/*
 * Reads a screenshot's bytes from the image repository and turns any repository failure into a
 * ScreenshotError, logging it first. Success returns the bytes; failure goes through the log use
 * case and then the error mapping.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.utils.logError
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository
import com.dynatrace.android.sessionreplay.model.FileError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotError

internal class GetScreenshotUseCase(
    private val imageRepository: ImageRepository,
    private val saveLogUseCase: SaveLogUseCase
) : UseCase<GetScreenshotUseCase.Params, Result<ByteArray, ScreenshotError>> {

    override fun start(params: Params): Result<ByteArray, ScreenshotError> {
        // Only screenshotId selects the image; visitId is used solely for the failure log.
        when (val result = imageRepository.get(imageId = params.screenshotId)) {
            is Result.Success -> {
                // The repository's byte array is wrapped as is, with no check on its length.
                return Result.Success(result.data)
            }
            is Result.Error -> {
                val error = result.error
                // Every read failure is logged against the visit before the error is mapped.
                saveLogUseCase.logError(params.visitId, "Error reading screenshot from storage: $error")
                // Only FileError.IOError keeps its throwable. Any other file error is reported as
                // NotFound.
                return when (error) {
                    is FileError.IOError -> Result.Error(ScreenshotError.IOError(error.throwable))
                    else -> Result.Error(ScreenshotError.NotFound)
                }
            }
        }
    }

    /**
     * This is a plain class, not a data class, so two instances with equal ids are not equal.
     */
    class Params(val screenshotId: String, val visitId: String) : UseCase.Params()
}
