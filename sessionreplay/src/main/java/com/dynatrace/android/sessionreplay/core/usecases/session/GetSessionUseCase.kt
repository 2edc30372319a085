/*
 * Reads a session by visit id from SessionRepository and hands the repository's Result back
 * unchanged, logging through SaveLogUseCase when that Result is an error. The logging is only a
 * side effect, so callers still have to handle Result.Error themselves.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.utils.logError
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class GetSessionUseCase(
    private val sessionRepository: SessionRepository,
    private val logUseCase: SaveLogUseCase
) : UseCase<GetSessionUseCase.GetSessionParams, Result<Session, DataError>> {
    override fun start(params: GetSessionParams): Result<Session, DataError> {
        val getSessionResult = sessionRepository.get(params.visitId)
        // Only the error branch logs, and a success writes no log. The visit id is passed both as
        // the first argument to logError and inside the message text.
        if (getSessionResult is Result.Error) {
            val error = getSessionResult.error
            logUseCase.logError(
                params.visitId,
                "Error getting session with visit id ${params.visitId}: $error"
            )
        }
        return getSessionResult
    }

    fun start(visitId: String): Result<Session, DataError> = start(GetSessionParams(visitId))

    class GetSessionParams(val visitId: String) : UseCase.Params()
}
