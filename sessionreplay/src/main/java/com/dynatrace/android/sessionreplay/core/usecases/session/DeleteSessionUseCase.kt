/*
 * Deletes the session stored under the visit id in Params by calling SessionRepository.delete.
 * Nothing from that call is returned to the caller.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository

internal class DeleteSessionUseCase(
    private val sessionRepository: SessionRepository
) : UseCase<DeleteSessionUseCase.Params, Unit> {
    override fun start(params: Params) {
        sessionRepository.delete(params.visitId)
    }

    class Params(val visitId: String) : UseCase.Params()
}
