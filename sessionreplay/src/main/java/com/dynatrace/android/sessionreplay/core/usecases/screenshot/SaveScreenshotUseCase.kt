/*
 * Runs a screenshot save as a UseCase. start passes the screenshot info and its image bytes
 * straight to the ImageRepository. It returns the repository's Result unchanged, whether that is
 * the saved ScreenshotInfo or a FileError.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfo
import com.dynatrace.android.sessionreplay.model.FileError
import com.dynatrace.android.sessionreplay.model.Result

internal class SaveScreenshotUseCase(private val imageRepository: ImageRepository) : UseCase<SaveScreenshotUseCase.SaveScreenshotParams, Result<ScreenshotInfo, FileError>> {

    override fun start(params: SaveScreenshotParams): Result<ScreenshotInfo, FileError> {
        return imageRepository.save(params.screenshotInfo, params.image)
    }

    data class SaveScreenshotParams(
        val screenshotInfo: ScreenshotInfo,
        val image: ByteArray
    ) : UseCase.Params() {

        // Compares the image by content rather than by array reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SaveScreenshotParams) return false

            if (screenshotInfo != other.screenshotInfo) return false
            if (!image.contentEquals(other.image)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = screenshotInfo.hashCode()
            // Both hashes are combined so that params which compare equal also hash alike. Because
            // equals compares the image bytes by content, hashing the array reference instead
            // would break these params as keys in hash-based collections.
            result = 31 * result + image.contentHashCode()
            return result
        }
    }
}
