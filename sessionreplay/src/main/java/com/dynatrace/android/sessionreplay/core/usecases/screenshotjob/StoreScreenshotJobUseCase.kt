/*
 * Stores a screenshot job unless its visit already has a session image with the same screenshot
 * id. It reads the visit's image ids, and only for a new id saves the job and then, if that save
 * succeeded, records a session image for that visit and id, so a repeat call with the same id is
 * skipped.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshotjob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionimage.GetSessionImagesUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionimage.SaveSessionImageUseCase
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.android.sessionreplay.model.SessionImage

internal class StoreScreenshotJobUseCase(
    private val saveScreenshotJobUseCase: SaveScreenshotJobUseCase,
    private val getSessionImagesUseCase: GetSessionImagesUseCase,
    private val saveSessionImageUseCase: SaveSessionImageUseCase
) : UseCase<ScreenshotJob, Result<ScreenshotJob, DataError>> {

    override fun start(screenshotJob: ScreenshotJob): Result<ScreenshotJob, DataError> {
        val sessionImages = getSessionImagesUseCase.start(screenshotJob.visitId)
            .map { it.screenshotId }

        // An id that is already known counts as stored, and the job comes back as success without
        // any save.
        return if (sessionImages.contains(screenshotJob.screenshotId)) {
            Result.Success(screenshotJob)
        } else {
            val saveJobResult = saveScreenshotJobUseCase.start(SaveScreenshotJobUseCase.SaveScreenshotJobParams(screenshotJob))
            if (saveJobResult is Result.Success) {
                saveSessionImageUseCase.start(SessionImage(screenshotJob.visitId, screenshotJob.screenshotId))
            }
            // The session image save's outcome is ignored; only the job save's result is returned.
            saveJobResult
        }
    }
}
