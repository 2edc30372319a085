/*
 * Sets the rage-tap flag on every TouchEvent in the given list and saves those events through the
 * repository. Events of other types are skipped and not sent. The flag is set on the passed
 * objects themselves, before the repository call.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.TouchEvent

/**
 *
 * The use case to update the touches from the interval as rage taps
 *
 * @param eventRepository The [EventRepository]
 *
 */
internal class UpdateRageTapTouchesUseCase(private val eventRepository: EventRepository) :
    UseCase<UpdateRageTapTouchesUseCase.Params, Result<List<Event>, DataError>> {
    override fun start(params: Params): Result<List<Event>, DataError> {
        val eventsToUpdate = mutableListOf<Event>()
        params.touches.forEach {
            if (it is TouchEvent) {
                it.isRageTap = true
                eventsToUpdate += it
            }
        }
        // update is called even when no touch event was found, with an empty list. A repository
        // error is returned unchanged.
        return when (val result = eventRepository.update(eventsToUpdate)) {
            is Result.Success -> Result.Success(result.data)
            is Result.Error -> result
        }
    }

    data class Params(val touches: List<Event>) : UseCase.Params()
}
