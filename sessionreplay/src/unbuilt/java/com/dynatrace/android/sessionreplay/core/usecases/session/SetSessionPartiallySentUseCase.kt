/*
 * Marks the session with the given visit id as partially sent through the session repository. A
 * repository failure is only logged, and the caller receives no result and no exception.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.Result

internal class SetSessionPartiallySentUseCase(
    private val sessionRepository: SessionRepository
) : UseCaseNoResult<String> {

    override fun start(visitId: String) {
        when (sessionRepository.setPartiallySent(visitId)) {
            is Result.Error -> DTLogger.error("Error setting is partially sent for session: $visitId")
            is Result.Success -> return
        }
    }
}
