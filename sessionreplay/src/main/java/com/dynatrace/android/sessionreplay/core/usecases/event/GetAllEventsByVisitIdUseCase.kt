/*
 * Reads the events stored for one visit id from the event repository. The overload taking a plain
 * id builds the params and calls the Result-returning start, so both entry points share its error
 * mapping.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

internal class GetAllEventsByVisitIdUseCase(private val eventRepository: EventRepository) :
    UseCase<GetAllEventsByVisitIdUseCase.GetAllEventsByVisitIdParams, Result<List<Event>, Unit>> {
    /**
     * Success data is rewrapped unchanged, while any repository error collapses to
     * Result.Error(Unit), hiding its cause from callers.
     */
    override fun start(params: GetAllEventsByVisitIdParams): Result<List<Event>, Unit> =
        when (val eventsResult = eventRepository.getByVisitId(params.visitId)) {
            is Result.Success -> Result.Success(eventsResult.data)
            is Result.Error -> Result.Error(Unit)
        }

    /**
     * A null from getOrNull is replaced by an empty list, so this overload never returns null and
     * gives callers no separate failure signal.
     */
    fun start(visitId: String): List<Event> =
        start(GetAllEventsByVisitIdParams(visitId)).getOrNull() ?: emptyList()

    class GetAllEventsByVisitIdParams(val visitId: String) : UseCase.Params()
}
