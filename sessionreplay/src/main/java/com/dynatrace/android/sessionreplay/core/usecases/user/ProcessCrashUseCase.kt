/*
 * Handles the end of a visit. It loads the session for a visit id, and if that session was
 * recorded for a full or trimmed crash it marks it crashed, purges it when trimmed, reads the
 * remaining events, builds sync jobs, refreshes the end time, deletes the events and logs the
 * screenshot count. Any other session is cleaned. When the session lookup fails, nothing happens.
 */
package com.dynatrace.android.sessionreplay.core.usecases.user

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.LogSessionScreenshotCountUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.RefreshSessionEndTimeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionDidCrashUseCase
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.CreateSyncJobsUseCase
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class ProcessCrashUseCase(
    private val purgeSessionUseCase: PurgeSessionUseCase,
    private val createSyncJobsUseCase: CreateSyncJobsUseCase,
    private val getSessionUseCase: GetSessionUseCase,
    private val cleanSessionUseCase: CleanSessionUseCase,
    private val deleteEventsUseCase: DeleteEventsUseCase,
    private val updateSessionDidCrashUseCase: UpdateSessionDidCrashUseCase,
    private val refreshSessionEndTimeUseCase: RefreshSessionEndTimeUseCase,
    private val getAllEventsByVisitIdUseCase: GetAllEventsByVisitIdUseCase,
    private val logSessionScreenshotCountUseCase: LogSessionScreenshotCountUseCase
) : UseCase<String, Unit> {

    /**
     * A non-Success lookup falls to the else branch, so neither processing nor cleaning runs for
     * that visit id.
     */
    override fun start(visitId: String) {
        when (val sessionResult = getSessionUseCase.start(GetSessionUseCase.GetSessionParams(visitId))) {
            is Result.Success -> {
                when {
                    // The trim flag decides whether a purge happens: isCrash true and isTrimCrash
                    // false gives processCrash(session, false), which skips the purge.
                    hasToReportCrash(sessionResult.data) -> processCrash(
                        sessionResult.data,
                        sessionResult.data.isTrimCrash()
                    )
                    else -> cleanSessionUseCase.start(CleanSessionUseCase.Params(visitId))
                }
            }
            else -> Unit
        }
    }

    /**
     * Only sessions recorded for crashes (fully or trimmed) are reported.
     */
    private fun hasToReportCrash(session: Session): Boolean = session.isCrash() || session.isTrimCrash()

    private fun processCrash(session: Session, trimEvents: Boolean) {
        val visitId = session.visitId
        updateSessionDidCrashUseCase.start(visitId)
        // The purge runs before the events are read, so eventsAfterPurge, which is deleted and
        // logged below, leaves out what the purge removed.
        if (trimEvents) {
            purgeSessionUseCase.start(visitId)
        }

        // A failed read yields an empty list, so the delete then removes nothing and the log gets
        // no events.
        val eventsAfterPurge = when (
            val result =
                getAllEventsByVisitIdUseCase.start(
                    GetAllEventsByVisitIdUseCase.GetAllEventsByVisitIdParams(visitId)
                )
        ) {
            is Result.Success -> result.data
            else -> emptyList()
        }

        val syncJobsResult = createSyncJobsUseCase.start(CreateSyncJobsUseCase.Params(visitId))
        // The count falls back to 0 when creating the sync jobs fails.
        val screenshotsCount = when (syncJobsResult) {
            is Result.Success -> syncJobsResult.data.screenshotJobCount
            else -> 0
        }
        // The events now travel in the data jobs, so the session keeps only its end time.
        refreshSessionEndTimeUseCase.start(session)
        // Events are deleted only when the sync jobs were created; if that step fails they stay
        // stored. The delete receives a new ArrayList copy of the list.
        if (syncJobsResult is Result.Success) {
            deleteEventsUseCase.start(ArrayList(eventsAfterPurge))
        }

        // This runs on success and failure alike; after a failed sync-job step it logs a count of
        // 0.
        logSessionScreenshotCountUseCase.start(
            LogSessionScreenshotCountUseCase.Params(visitId, eventsAfterPurge, screenshotsCount)
        )
    }
}
