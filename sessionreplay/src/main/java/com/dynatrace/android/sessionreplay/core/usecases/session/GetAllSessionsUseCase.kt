package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParams
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class GetAllSessionsUseCase(
    private val sessionRepository: SessionRepository
) : UseCaseNoParams<List<Session>> {
    /**
     * A repository error gives an empty list. Unlike GetSessionUseCase, errors are not logged
     * here.
     */
    override fun start(): List<Session> {
        return sessionRepository.getAll().getOrNull() ?: emptyList()
    }
}
