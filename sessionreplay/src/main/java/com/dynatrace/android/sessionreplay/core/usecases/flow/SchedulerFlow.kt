/*
 * Runs one scheduler pass. It removes invalid sessions using the current visit id, which may be
 * null, then runs the sync-jobs use case, and then syncs the current session if there is one.
 */
package com.dynatrace.android.sessionreplay.core.usecases.flow

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.RemoveInvalidSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncCurrentSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncJobsUseCase

internal class SchedulerFlow(
    private val removeInvalidSessionsUseCase: RemoveInvalidSessionsUseCase,
    private val syncJobsUseCase: SyncJobsUseCase,
    private val syncCurrentSessionUseCase: SyncCurrentSessionUseCase
) : UseCase<String?, Unit> {

    override fun start(currentVisitId: String?) {
        removeInvalidSessionsUseCase.start(currentVisitId)
        syncJobsUseCase.start()
        // With a null visit id there is no current session to sync, so only the first two steps
        // run; the removal step still receives the null.
        currentVisitId?.let {
            syncCurrentSessionUseCase.start(it)
        }
    }
}
