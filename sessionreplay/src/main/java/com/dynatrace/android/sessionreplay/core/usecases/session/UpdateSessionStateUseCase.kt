/*
 * Writes a new SessionState for one session through the repository, using the visit id and state
 * bundled in Params. A failed update is logged with the error held in the result and not rethrown,
 * so the caller cannot tell whether the state changed.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionState

internal class UpdateSessionStateUseCase(
    private val sessionRepository: SessionRepository,
) : UseCaseNoResult<UpdateSessionStateUseCase.Params> {

    data class Params(
        val visitId: String,
        val sessionState: SessionState,
    ) : UseCase.Params()

    override fun start(params: Params) {
        val result = sessionRepository.updateState(params.visitId, params.sessionState)
        if (result is Result.Error) {
            // Unlike the other update use cases, this message carries the result's error instead
            // of the visit id.
            DTLogger.error("Error trying to update session state: ${result.error}")
        }
    }
}
