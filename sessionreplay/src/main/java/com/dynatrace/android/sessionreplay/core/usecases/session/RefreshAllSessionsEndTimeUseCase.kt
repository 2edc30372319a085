/*
 * Refreshes the stored end time of every session by passing each one from the full session list to
 * the single-session refresh use case.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult

internal class RefreshAllSessionsEndTimeUseCase(
    private val getAllSessionsUseCase: GetAllSessionsUseCase,
    private val refreshSessionEndTimeUseCase: RefreshSessionEndTimeUseCase
) : UseCaseNoParamsNorResult {

    override fun start() {
        getAllSessionsUseCase.start().forEach { session ->
            refreshSessionEndTimeUseCase.start(session)
        }
    }
}
