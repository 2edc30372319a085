/*
 * Fetches every stored event from the event repository, passing the list through on success and
 * collapsing any repository error into Result.Error(Unit).
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

internal class GetAllEventsUseCase(private val eventRepository: EventRepository) :
    UseCaseNoParams<Result<List<Event>, Unit>> {
    override fun start(): Result<List<Event>, Unit> =
        when (val eventsResult = eventRepository.getAll()) {
            is Result.Success -> Result.Success(eventsResult.data)
            is Result.Error -> Result.Error(Unit)
        }
}
