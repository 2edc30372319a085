/*
 * Sets the partially-sent flag of one session to the given value through the repository, taking
 * the visit id and flag bundled in Params. A failed update is logged with both values and not
 * rethrown, so the call returns normally either way.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class UpdateSessionPartiallySentUseCase(
    private val sessionRepository: SessionRepository,
) : UseCaseNoResult<UpdateSessionPartiallySentUseCase.Params> {

    data class Params(
        val visitId: String,
        val isPartiallySent: Boolean,
    ) : UseCase.Params()

    override fun start(params: Params) {
        val result = sessionRepository.updateIsPartiallySent(params.visitId, params.isPartiallySent)
        /**
         * Only the Error result is inspected; any other result is taken as success without further
         * checks.
         */
        if (result is Result.Error) {
            DTLogger.error("Error updating is partially sent to ${params.isPartiallySent} for session: ${params.visitId}")
        }
    }
}
