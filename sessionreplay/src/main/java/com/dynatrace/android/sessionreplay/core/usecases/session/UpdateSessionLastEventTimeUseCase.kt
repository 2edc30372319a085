/*
 * Stores a new last-event timestamp for one session through the repository, taking the visit id
 * and timestamp bundled in Params. A failed update is logged with both values and not rethrown, so
 * the call returns normally either way.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class UpdateSessionLastEventTimeUseCase(
    private val sessionRepository: SessionRepository,
) : UseCaseNoResult<UpdateSessionLastEventTimeUseCase.Params> {

    data class Params(
        val visitId: String,
        val lastEventTimestamp: Long,
    ) : UseCase.Params()

    override fun start(params: Params) {
        val result = sessionRepository.updateLastEventTimestamp(params.visitId, params.lastEventTimestamp)
        /**
         * Only the Error result is inspected; any other result is taken as success without further
         * checks.
         */
        if (result is Result.Error) {
            DTLogger.error("Error updating last event timestamp ${params.lastEventTimestamp} for session: ${params.visitId}")
        }
    }
}
