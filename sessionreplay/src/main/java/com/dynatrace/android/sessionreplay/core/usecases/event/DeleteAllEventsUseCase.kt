/*
 * Deletes a batch of events from the event repository in a single delete call, identifying each
 * event only by its id.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.Event

internal class DeleteAllEventsUseCase(private val eventRepository: EventRepository) :
    UseCase<DeleteAllEventsUseCase.DeleteAllEventsParams, Unit> {
    override fun start(params: DeleteAllEventsParams) {
        // Ids go over in list order with duplicates kept, and an empty list still reaches the
        // repository.
        eventRepository.delete(params.events.map { it.id })
    }

    class DeleteAllEventsParams(val events: List<Event>) : UseCase.Params()
}
