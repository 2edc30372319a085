/*
 * Fetches the screenshot jobs stored for one visit id, returning the list on success and an empty
 * list otherwise, with a logged message when the repository reports an error.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshotjob

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

internal class GetSessionScreenshotJobsUseCase(
    private val screenshotJobRepository: ScreenshotJobRepository
) : UseCase<String, List<ScreenshotJob>> {

    override fun start(visitId: String): List<ScreenshotJob> {
        val screenshotJobsResult = screenshotJobRepository.getByVisitId(visitId)
        if (screenshotJobsResult is Result.Success) {
            return screenshotJobsResult.data
        }
        if (screenshotJobsResult is Result.Error) {
            DTLogger.error("Error getting screenshots for session $visitId: ${screenshotJobsResult.error}")
        }
        // A failed lookup and a visit with no jobs both end here, so callers cannot tell them
        // apart.
        return emptyList()
    }
}
