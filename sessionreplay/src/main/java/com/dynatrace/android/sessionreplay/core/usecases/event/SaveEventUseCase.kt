/*
 * Stores one event under a visit id through the event repository and hands the repository's result
 * straight back to the caller. On failure it also writes an error log entry tied to the same
 * visit, so the failure is both returned and recorded.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.utils.logError
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

internal class SaveEventUseCase(
    private val eventRepository: EventRepository,
    private val logUseCase: SaveLogUseCase
) : UseCase<SaveEventUseCase.SaveEventParams, Result<Event, DataError>> {
    override fun start(params: SaveEventParams): Result<Event, DataError> =
        eventRepository.create(params.event, params.visitId)
            .also { result ->
                if (result is Result.Error) {
                    logUseCase.logError(
                        params.visitId,
                        "Error saving ${params.event.type} event: ${result.error}"
                    )
                }
            }

    data class SaveEventParams(val event: Event, val visitId: String) : UseCase.Params()
}
