/*
 * Asks the session repository to replace a stored session's visit id with a new one, and logs any
 * error instead of returning it to the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class UpdateSessionVisitIdUseCase(private val sessionRepository: SessionRepository) : UseCase<UpdateSessionVisitIdUseCase.Params, Unit> {
    data class Params(val oldVisitId: String, val newVisitId: String) : UseCase.Params()

    override fun start(params: Params) {
        val result = sessionRepository.updateVisitId(params.oldVisitId, params.newVisitId)
        /**
         * Only the Error case is acted on, so a successful update produces no output.
         */
        if (result is Result.Error) {
            DTLogger.error("Error trying to update session visitId: " + result.error)
        }
    }
}
