/*
 * Assembles a ProcessCrashUseCase from use cases obtained from the purge, sync-job, session and
 * event factories, with the screenshot-count logger taken from a top-level function.
 */
package com.dynatrace.android.sessionreplay.core.usecases.user.factories

import com.dynatrace.android.sessionreplay.core.usecases.event.factories.EventUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.purge.factories.PurgeUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.SessionUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.getLogSessionScreenshotCountUseCase
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.factories.SyncJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.user.ProcessCrashUseCase

internal class UserUseCaseFactory(
    private val syncJobUseCaseFactory: SyncJobUseCaseFactory,
    private val purgeUseCaseFactory: PurgeUseCaseFactory,
    private val sessionUseCaseFactory: SessionUseCaseFactory,
    private val eventUseCaseFactory: EventUseCaseFactory
) {
    /**
     * getLogSessionScreenshotCountUseCase is a top-level function imported from the session
     * factories package, not a member of sessionUseCaseFactory. Each call to this method builds a
     * new ProcessCrashUseCase.
     */
    fun getProcessCrashUseCase() =
        ProcessCrashUseCase(
            purgeUseCaseFactory.purgeSessionUseCase(),
            syncJobUseCaseFactory.createSyncJobsUseCase(),
            sessionUseCaseFactory.getGetSessionUseCase(),
            sessionUseCaseFactory.getCleanSessionUseCase(),
            eventUseCaseFactory.getAllEventsByVisitIdUseCase(),
            getLogSessionScreenshotCountUseCase()
        )
}
