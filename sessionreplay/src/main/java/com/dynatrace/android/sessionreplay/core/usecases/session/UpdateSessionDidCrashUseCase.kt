/*
 * Sets the didCrash flag of the session with the given visit id to true in the repository. A
 * failed update is only logged, so the caller gets no signal that it failed.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class UpdateSessionDidCrashUseCase(
    private val sessionRepository: SessionRepository,
) : UseCaseNoResult<String> {
    override fun start(visitId: String) {
        val result = sessionRepository.updateDidCrash(visitId, true)
        if (result is Result.Error) {
            DTLogger.error("Error updating did crash for session: $visitId")
        }
    }
}
