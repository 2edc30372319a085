/*
 * Trims one stored session by loading all events of a visit and asking TrimEventsUseCase which
 * events lie past the kept leading run. It deletes those, then writes a summary to DTLogger and
 * saves it as a log entry for the visit. An error result at either step, a null or empty event
 * list, or nothing to remove ends the call without deleting or logging.
 */
package com.dynatrace.android.sessionreplay.core.usecases.trim

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.model.Result

internal class TrimSessionUseCase(
    private val getEventsUseCase: GetAllEventsByVisitIdUseCase,
    private val trimEventsUseCase: TrimEventsUseCase,
    private val deleteEventsUseCase: DeleteEventsUseCase,
    private val saveLogUseCase: SaveLogUseCase,
) : UseCaseNoResult<String> {

    override fun start(visitId: String) {
        val eventsResult = getEventsUseCase.start(GetAllEventsByVisitIdUseCase.GetAllEventsByVisitIdParams(visitId))
        when (eventsResult) {
            is Result.Error -> {
            }

            is Result.Success -> {
                val events = eventsResult.data
                if (events.isNullOrEmpty()) return // nothing in this session, we are done

                // trim the session and delete all the events which can be thrown away
                val trimResult = trimEventsUseCase.start(TrimEventsUseCase.TrimEventsParams(events))
                when (trimResult) {
                    is Result.Error -> {
                    }

                    is Result.Success -> {
                        val trimmedEvents = trimResult.data
                        if (trimmedEvents.toRemoveEvents.isEmpty()) return // trimmed nothing, done
                        // Copies the removal list into a new ArrayList first, since the trim
                        // returns it as a subList view of the loaded events.
                        deleteEventsUseCase.start(ArrayList(trimmedEvents.toRemoveEvents))
                        // The reported time and size describe the kept events, not the removed
                        // ones.
                        val msg = "Session trimmed -> time: ${trimmedEvents.trimmedTime} ms, size: ${trimmedEvents.trimmedSize} bytes, removed ${trimmedEvents.toRemoveEvents.size} events"
                        DTLogger.sync(msg)
                        saveLogUseCase.start(SaveLogUseCase.Params(Log(visitId, msg)))
                    }
                }
            }
        }

    }
}
