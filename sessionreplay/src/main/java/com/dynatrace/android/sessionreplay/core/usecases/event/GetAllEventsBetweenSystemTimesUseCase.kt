/*
 * Fetches the events whose system times fall within a given start and end from the event
 * repository. On success it returns them, and it reduces any repository failure to a bare
 * Result.Error(Unit).
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

internal class GetAllEventsBetweenSystemTimesUseCase(
    private val eventRepository: EventRepository
) : UseCase<GetAllEventsBetweenSystemTimesUseCase.Params, Result<List<Event>, Unit>> {
    override fun start(params: Params): Result<List<Event>, Unit> =
        when (
            val eventsResult = eventRepository.getBetweenSystemTimes(
                params.systemStartTime,
                params.systemEndTime
            )
        ) {
            is Result.Success -> Result.Success(eventsResult.data)
            is Result.Error -> Result.Error(Unit)
        }

    data class Params(val systemStartTime: Long, val systemEndTime: Long) : UseCase.Params()
}
