/*
 * Deletes one stored event by its id through the event repository; start returns Unit, so whatever
 * the delete returns is discarded.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository

internal class DeleteEventUseCase(private val eventRepository: EventRepository) :
    UseCase<DeleteEventUseCase.DeleteEventParams, Unit> {
    override fun start(params: DeleteEventParams) {
        eventRepository.delete(params.eventId)
    }

    class DeleteEventParams(val eventId: String) : UseCase.Params()
}
