/*
 * Handles sessions left from earlier runs by refreshing every session's end time, then removing
 * invalid sessions with a null parameter, then syncing all remaining sessions and deleting their
 * events, always in this order.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult

internal class ProcessOldSessionsUseCase(
    private val refreshAllSessionsEndTimeUseCase: RefreshAllSessionsEndTimeUseCase,
    private val removeInvalidSessionsUseCase: RemoveInvalidSessionsUseCase,
    private val processAllSessionsUseCase: ProcessAllSessionsUseCase
) : UseCaseNoParamsNorResult {

    override fun start() {
        refreshAllSessionsEndTimeUseCase.start()
        removeInvalidSessionsUseCase.start(null)
        processAllSessionsUseCase.start()
    }
}
