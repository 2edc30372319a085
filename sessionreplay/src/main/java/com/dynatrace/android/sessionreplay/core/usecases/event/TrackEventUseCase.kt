/*
 * Records an event for a visit. It first looks up the session for the visit id, then moves the
 * event's screenshot, if it has one, out of temporary storage, and finally saves the event. A
 * missing session stops the flow before anything is saved, while a failed screenshot move only
 * strips the screenshot from the event.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.MoveScreenshotFromTmpUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class TrackEventUseCase(
    private val saveEventUseCase: SaveEventUseCase,
    private val getSessionUseCase: GetSessionUseCase,
    private val moveScreenshotFromTmpUseCase: MoveScreenshotFromTmpUseCase
) : UseCaseNoResult<TrackEventUseCase.Params> {

    override fun start(params: Params) {
        when (val sessionResult = getSessionUseCase.start(GetSessionUseCase.GetSessionParams(params.visitId))) {
            is Result.Success -> trackEventForSession(params, sessionResult.data)
            is Result.Error -> return
        }
    }

    private fun trackEventForSession(params: Params, session: Session) {
        params.event.screenshotId?.let { screenshotId ->
            val moveScreenshotResult = moveScreenshotFromTmpUseCase.start(
                MoveScreenshotFromTmpUseCase.Params(
                    session.visitId,
                    screenshotId
                )
            )
            when (moveScreenshotResult) {
                is Result.Success -> {
                    // nothing to do here
                }
                is Result.Error -> {
                    // move errors should not result in the event not being saved
                    params.event.screenshotId = null
                    params.event.screenshotSize = 0L
                }
            }
        }

        // The session's visit id is used, and the save result is not checked here;
        // SaveEventUseCase logs its own failures.
        saveEventUseCase.start(SaveEventUseCase.SaveEventParams(params.event, session.visitId))
    }

    data class Params(val visitId: String, val event: Event) : UseCase.Params()
}
