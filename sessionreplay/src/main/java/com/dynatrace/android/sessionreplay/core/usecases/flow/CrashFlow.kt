/*
 * Handles a crash for a given visit id by processing the crash for that visit and then running the
 * sync-jobs use case.
 */
package com.dynatrace.android.sessionreplay.core.usecases.flow

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.user.ProcessCrashUseCase

internal class CrashFlow(
    private val processCrashUseCase: ProcessCrashUseCase,
    private val syncJobsUseCase: SyncJobsUseCase
) : UseCase<String, Unit> {

    override fun start(currentVisitId: String) {
        // Crash processing comes first, so the sync step starts only after the crash for this
        // visit has been handled.
        processCrashUseCase.start(currentVisitId)
        syncJobsUseCase.start()
    }
}
