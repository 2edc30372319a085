/*
 * Wires the purge use cases from the event, screenshot, screenshot job and trim factories. A
 * session purge is built on top of a screenshot purge. The screenshot purge in turn needs an
 * active-id lookup, which is assembled from the events and screenshot jobs use cases. Each method
 * here creates new use case objects on every call.
 */
package com.dynatrace.android.sessionreplay.core.usecases.purge.factories

import com.dynatrace.android.sessionreplay.core.usecases.event.factories.EventUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetAllActiveScreenshotIdsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories.ScreenshotUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.trim.factories.TrimUseCaseFactory

internal class PurgeUseCaseFactory(
    private val eventsUseCaseFactory: EventUseCaseFactory,
    private val screenshotUseCaseFactory: ScreenshotUseCaseFactory,
    private val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory,
    private val trimUseCaseFactory: TrimUseCaseFactory
) {
    fun purgeSessionUseCase() =
        PurgeSessionUseCase(
            trimSessionUseCase = trimUseCaseFactory.getTrimSessionUseCase(),
            purgeScreenshotsUseCase = purgeScreenshotsUseCase()
        )

    fun purgeScreenshotsUseCase() = PurgeScreenshotsUseCase(
        getAllActiveScreenshotIdsUseCase = getAllActiveScreenshotIdsUseCase(),
        deleteAllScreenshotsUseCase = screenshotUseCaseFactory.deleteAllScreenshotsUseCase()
    )

    /**
     * Private to this factory; its only caller here is purgeScreenshotsUseCase.
     */
    private fun getAllActiveScreenshotIdsUseCase() = GetAllActiveScreenshotIdsUseCase(
        getAllEventsUseCase = eventsUseCaseFactory.getAllEventsUseCase(),
        getAllScreenshotJobsUseCase = screenshotJobUseCaseFactory.getAllScreenshotJobsUseCase()
    )
}
