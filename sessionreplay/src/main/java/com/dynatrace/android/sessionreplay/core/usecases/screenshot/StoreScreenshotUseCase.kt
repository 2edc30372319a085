/*
 * Stores a screenshot for a visit, turning repository FileErrors into StoreScreenshotErrors and
 * logging each failure against the visit id. start saves once through saveScreenshot. Only a
 * SaveLimitReached error leads to purgeAndRetry, which asks FreeUpSpaceUseCase to free the needed
 * bytes and then calls saveScreenshot once more. A success or any other error returns as it is, so
 * one call makes at most two save attempts and one free-up.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.utils.logError
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfo
import com.dynatrace.android.sessionreplay.model.FileError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.StoreScreenshotError

/**
 * Stores a screenshot. If the storage limit is reached, it frees up space and retries the save
 * once.
 */
internal class StoreScreenshotUseCase(
    private val saveScreenshotUseCase: SaveScreenshotUseCase,
    private val freeUpSpaceUseCase: FreeUpSpaceUseCase,
    private val saveLogUseCase: SaveLogUseCase
) : UseCase<StoreScreenshotUseCase.Params, Result<ScreenshotInfo, StoreScreenshotError>> {

    override fun start(params: Params): Result<ScreenshotInfo, StoreScreenshotError> {

        val saveResult = saveScreenshot(params.visitId, params.screenshotInfo, params.image)
        return when (saveResult) {
            is Result.Success -> saveResult
            is Result.Error -> when (val error = saveResult.error) {
                is StoreScreenshotError.SaveLimitReached -> {
                    // error.fileSize is the size carried by the repository's StorageLimitReached
                    // error, for example 2048 bytes. That amount is what FreeUpSpaceUseCase is
                    // asked to free before the retry.
                    purgeAndRetry(params, error.fileSize)
                }

                else -> saveResult
            }
        }
    }

    private fun saveScreenshot(
        visitId: String,
        screenshotInfo: ScreenshotInfo,
        image: ByteArray
    ): Result<ScreenshotInfo, StoreScreenshotError> {
        return when (val saveResult =
            saveScreenshotUseCase.start(SaveScreenshotUseCase.SaveScreenshotParams(screenshotInfo, image))) {
            is Result.Success -> Result.Success(saveResult.data)
            is Result.Error -> {
                val error = saveResult.error
                // Every failed attempt is logged, including a first attempt that then leads to a
                // retry. A call that goes through purgeAndRetry and still fails therefore leaves
                // two log entries.
                saveLogUseCase.logError(visitId, "Error saving screenshot to storage: $error")
                // Only StorageLimitReached maps to SaveLimitReached, the one error start retries
                // on. IOError keeps its throwable as the cause, and any other FileError becomes a
                // SaveError with no cause.
                val saveError = when (error) {
                    is FileError.StorageLimitReached -> StoreScreenshotError.SaveLimitReached(
                        error.fileSize
                    )

                    is FileError.IOError -> StoreScreenshotError.SaveError(error.throwable)
                    else -> StoreScreenshotError.SaveError()
                }
                Result.Error(saveError)
            }
        }

    }

    private fun purgeAndRetry(
        params: Params,
        fileSize: Long
    ): Result<ScreenshotInfo, StoreScreenshotError> {
        // The save is retried only when space for the file could be freed. The retry result is
        // returned directly, so the store never frees space a second time.
        return if (freeUpSpaceUseCase.start(FreeUpSpaceUseCase.Params(params.visitId, fileSize))) {
            saveScreenshot(params.visitId, params.screenshotInfo, params.image)
        } else {
            // Carries the same size that was requested from FreeUpSpaceUseCase, so the log entry
            // and the caller see how many bytes were needed.
            val notEnoughSpaceAfterFreeUp = StoreScreenshotError.NotEnoughSpaceAfterFreeUp(fileSize)
            saveLogUseCase.logError(
                params.visitId,
                "Error while storing screenshot: $notEnoughSpaceAfterFreeUp"
            )
            Result.Error(notEnoughSpaceAfterFreeUp)
        }
    }

    data class Params(
        val visitId: String,
        val screenshotInfo: ScreenshotInfo,
        val image: ByteArray
    ) : UseCase.Params() {

        // Compares the image by content rather than by array reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Unlike SaveScreenshotParams, which uses an is check, this requires other to have
            // exactly the same runtime class.
            if (javaClass != other?.javaClass) return false

            other as Params

            if (visitId != other.visitId) return false
            if (screenshotInfo != other.screenshotInfo) return false
            if (!image.contentEquals(other.image)) return false

            return true
        }

        override fun hashCode(): Int {
            // Hashes the same three fields that equals compares, with the image hashed by content,
            // so equal Params produce equal hashes.
            var result = visitId.hashCode()
            result = 31 * result + screenshotInfo.hashCode()
            result = 31 * result + image.contentHashCode()
            return result
        }
    }
}
