/*
 * Builds screenshot-job use cases that all share the repository given to the constructor. Every
 * method creates a new instance on each call and caches nothing, so callers that need a single
 * shared use case must keep the instance they get. Adding another job operation means adding a
 * method that passes the same repository.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories

import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteAllScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetAllScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.SaveScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository

internal class ScreenshotJobUseCaseFactory(
    private val screenshotJobRepository: ScreenshotJobRepository,
) {

    fun saveScreenshotJobUseCase(): SaveScreenshotJobUseCase = SaveScreenshotJobUseCase(screenshotJobRepository)

    fun getAllScreenshotJobsUseCase(): GetAllScreenshotJobsUseCase = GetAllScreenshotJobsUseCase(screenshotJobRepository)

    fun deleteScreenshotJobUseCase(): DeleteScreenshotJobUseCase = DeleteScreenshotJobUseCase(screenshotJobRepository)

    fun deleteAllScreenshotJobsUseCase(): DeleteAllScreenshotJobsUseCase = DeleteAllScreenshotJobsUseCase(screenshotJobRepository)
}
