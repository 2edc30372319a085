package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class GetAllSessionsUseCase(
    private val sessionRepository: SessionRepository
) : UseCaseNoParams<Result<List<Session>, DataError>> {
    /**
     * Returns the repository result unchanged. Unlike GetSessionUseCase, errors are not logged
     * here.
     */
    override fun start(): Result<List<Session>, DataError> {
        return sessionRepository.getAll()
    }
}
