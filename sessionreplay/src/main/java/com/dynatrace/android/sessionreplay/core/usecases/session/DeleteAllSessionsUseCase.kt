/*
 * Deletes all sessions by calling SessionRepository.deleteAll. Start returns nothing, so no
 * outcome of deleteAll reaches the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository

internal class DeleteAllSessionsUseCase(
    private val sessionRepository: SessionRepository
) : UseCaseNoParamsNorResult {
    override fun start() {
        sessionRepository.deleteAll()
    }
}
