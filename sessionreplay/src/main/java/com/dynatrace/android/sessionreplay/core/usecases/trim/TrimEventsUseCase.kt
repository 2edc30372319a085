/*
 * Trims an event list to a leading run: events are kept in order until both the span from the
 * first event's start time and the total size of distinct screenshots pass their minimums, and all
 * events after that point are returned for removal. The span is the first start time minus each
 * later one, so it grows only as the list reaches earlier start times.
 */
package com.dynatrace.android.sessionreplay.core.usecases.trim

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

class TrimEventsUseCase : UseCase<TrimEventsUseCase.TrimEventsParams, Result<TrimEventsUseCase.TrimEventsResult, Unit>> {

    override fun start(params: TrimEventsParams): Result<TrimEventsResult, Unit> {
        val eventsToTrim = params.events
        // if empty we trivially have trimmed everything and done, no need to do any further calculations
        if (eventsToTrim.isEmpty()) return Result.Success(
            TrimEventsResult(
                trimmedEvents = emptyList(),
                trimmedTime = 0,
                trimmedSize = 0,
                toRemoveEvents = emptyList()
            )
        )

        // keep events until both the time span and the screenshot size exceed the minimums
        val trimmed = mutableListOf<Event>()
        // Stays -1 if the limits are never passed. A break on the last event makes this equal to
        // the size. In both cases nothing is removed.
        var removeIndexStart = -1
        val start = params.events[0].startTime
        var sum = 0L
        // Counts each screenshot's size once, however many events share its id; null or blank ids
        // add nothing.
        val screenshotIds = HashSet<String?>()
        for ((index, event) in params.events.withIndex()) {
            trimmed.add(event)

            if (!event.screenshotId.isNullOrBlank() && !screenshotIds.contains(event.screenshotId)) {
                sum += event.screenshotSize
                screenshotIds.add(event.screenshotId)
            }

           // Both checks are strict. With the defaults: A (200000 B) at 100000 ms, A again at
           // 95000, then B (150000 B) at 89000 gives span 11000 and size 350000, so removal starts
           // at index 3.
           if (start.time - event.startTime.time > params.minTime && sum > params.minSize) {
               removeIndexStart = index + 1
               break
           }
        }
        val timeTrimmed = start.time - trimmed.last().startTime.time

        val toRemoveEvents = if (removeIndexStart in 0..< eventsToTrim.size) {
            eventsToTrim.subList(removeIndexStart, eventsToTrim.size)
        } else {
            emptyList()
        }

        return Result.Success(TrimEventsResult(
            trimmedEvents = trimmed,
            trimmedTime = timeTrimmed,
            trimmedSize = sum,
            toRemoveEvents = toRemoveEvents
        ))
    }

    class TrimEventsResult(
        val trimmedEvents: List<Event>,
        val trimmedTime: Long,
        val trimmedSize: Long,

        val toRemoveEvents: List<Event>
    )

    data class TrimEventsParams(val events: List<Event>, val minTime : Long = MIN_TIME_IN_MS, val minSize : Long = MIN_SIZE_IN_B) : UseCase.Params()

    companion object {
        private const val MIN_TIME_IN_MS = 10_000L // 10 seconds
        private const val MIN_SIZE_IN_B = 307_200L // 300kB
    }
}
