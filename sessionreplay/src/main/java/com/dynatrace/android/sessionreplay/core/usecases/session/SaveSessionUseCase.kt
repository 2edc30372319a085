/*
 * Saves a session by passing it to the repository's create call, exposed as a use case whose start
 * takes the session wrapped in a params object and returns the repository's Result.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class SaveSessionUseCase(
    private val sessionRepository: SessionRepository
) : UseCase<SaveSessionUseCase.SaveSessionParams, Result<Session, DataError>> {

    override fun start(params: SaveSessionParams): Result<Session, DataError> {
        // The repository result, success or DataError, is returned unchanged with no retry or
        // wrapping.
        return sessionRepository.create(params.session)
    }

    /**
     * Params wrapper carrying the one session to save; callers build it and pass it to start.
     */
    data class SaveSessionParams(val session: Session) : UseCase.Params()
}
