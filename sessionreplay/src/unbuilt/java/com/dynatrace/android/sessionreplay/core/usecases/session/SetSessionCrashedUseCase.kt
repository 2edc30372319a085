/*
 * Marks the session with the given visit id as crashed through the session repository. A failure
 * reported by the repository is only logged, and nothing is returned to the caller or thrown.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class SetSessionCrashedUseCase(
    private val sessionRepository: SessionRepository
) : UseCaseNoResult<String> {

    override fun start(visitId: String) {
        when (sessionRepository.setCrashed(visitId)) {
            is Result.Error -> DTLogger.error("Error setting did crash for session: $visitId")
            is Result.Success -> return
        }
    }
}
