/*
 * Marks touch events in a system-time window as rage taps and returns how many were updated. start
 * fetches every event in the window, then passes that whole list to the update use case, which
 * keeps only the touch events. The number of events the update returns becomes the success value.
 * A failure in either step is logged and returned as an error. A count that differs from the
 * expected touches is only logged.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

/**
 *
 * The use case to update Rage Tap [TouchEvent]
 *
 * @param getEventsBetweenSystemTimesUseCase The [GetAllEventsBetweenSystemTimesUseCase]
 * @param updateRageTapTouchesUseCase The [UpdateRageTapTouchesUseCase]
 *
 */
internal class TrackRageTapUseCase(
    private val getEventsBetweenSystemTimesUseCase: GetAllEventsBetweenSystemTimesUseCase,
    private val updateRageTapTouchesUseCase: UpdateRageTapTouchesUseCase
) : UseCase<TrackRageTapUseCase.Params, Result<Int, DataError>> {

    /**
     * numOfTouches does not bound the lookup; it is only compared with the updated count once the
     * update succeeds.
     */
    data class Params(val systemStartTime: Long, val systemEndTime: Long, val numOfTouches: Int) :
        UseCase.Params()

    override fun start(params: Params): Result<Int, DataError> {
        return when (
            val result = getEventsBetweenSystemTimesUseCase.start(
                GetAllEventsBetweenSystemTimesUseCase.Params(
                    systemStartTime = params.systemStartTime,
                    systemEndTime = params.systemEndTime
                )
            )
        ) {
            is Result.Success -> {
                updateTouches(params = params, events = result.data)
            }

            is Result.Error -> {
                DTLogger.error("Error getting RageTap touches")
                // The lookup's own error is dropped, so every lookup failure is reported as
                // DataError.NotFound.
                Result.Error(DataError.NotFound)
            }
        }
    }

    private fun updateTouches(params: Params, events: List<Event>): Result<Int, DataError> {
        return when (
            val resultUpdated = updateRageTapTouchesUseCase.start(
                UpdateRageTapTouchesUseCase.Params(
                    touches = events
                )
            )
        ) {
            is Result.Success -> {
                val updatedEvents = resultUpdated.data.count()
                // For example, numOfTouches 3 with only 2 touch events stored in the window logs
                // this warning and still returns Success(2).
                if (updatedEvents != params.numOfTouches) {
                    DTLogger.warning("Total RageTap touches different than total updated events")
                }
                Result.Success(updatedEvents)
            }

            is Result.Error -> {
                DTLogger.error("Error updating RageTap touches: ${resultUpdated.error}")
                Result.Error(resultUpdated.error)
            }
        }
    }
}
