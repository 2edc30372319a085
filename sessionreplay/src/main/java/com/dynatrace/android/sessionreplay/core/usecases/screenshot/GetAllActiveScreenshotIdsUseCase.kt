/*
 * Collects the ids of screenshots still in use into one set that drops duplicates, reading events
 * first and then pending screenshot jobs. An error from the event query returns at once, so jobs
 * are never queried. An error from the job query discards the ids already gathered.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetAllScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

/**
 * A [UseCaseNoParams] that returns all screenshot ids that are part of an active session.
 * A screenshot is considered active if it is referenced in any event or it is awaiting processing.
 */
internal class GetAllActiveScreenshotIdsUseCase(
    private val getAllEventsUseCase: GetAllEventsUseCase,
    private val getAllScreenshotJobsUseCase: GetAllScreenshotJobsUseCase,
) : UseCaseNoParams<Result<Set<String>, Unit>> {

    override fun start(): Result<Set<String>, Unit> {
        val allScreenshotsIds = hashSetOf<String>()
        when (val eventsResult = getAllEventsUseCase.start()) {
            is Result.Success -> allScreenshotsIds.addAll(getScreenshotsIds(eventsResult.data))
            is Result.Error -> return Result.Error(eventsResult.error)
        }
        when (val screenshotJobsResult = getAllScreenshotJobsUseCase.start()) {
            is Result.Success -> {
                // Unlike event ids, job ids are added without filtering, so a blank job id would
                // enter the result.
                screenshotJobsResult.data.forEach {
                    allScreenshotsIds.add(it.screenshotId)
                }
                return Result.Success(allScreenshotsIds)
            }
            is Result.Error -> return Result.Error(screenshotJobsResult.error)
        }
    }

    private fun getScreenshotsIds(events: List<Event>): Collection<String> {
        val allScreenshotsIds = hashSetOf<String>()
        events.forEach { event ->
            val imageId = event.screenshotId
            // Null, empty and whitespace-only ids are skipped. For example, events with ids null,
            // "" and "a" yield just {"a"}.
            if (!imageId.isNullOrBlank()) {
                allScreenshotsIds.add(imageId)
            }
        }
        return allScreenshotsIds
    }
}
