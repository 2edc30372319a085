/*
 * Deletes a batch of events by passing only their ids to the event repository in one call; nothing
 * else about each event is used.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.Event

internal class DeleteEventsUseCase(private val eventRepository: EventRepository) : UseCase<ArrayList<Event>, Unit> {
    override fun start(events: ArrayList<Event>) {
        eventRepository.delete(events.map { it.id })
    }
}
