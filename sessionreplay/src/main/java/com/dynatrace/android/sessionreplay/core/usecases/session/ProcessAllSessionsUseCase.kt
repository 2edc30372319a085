/*
 * Hands every stored session over for syncing and then drops its events: for each session it
 * creates sync jobs for the visit id, reads all events of that visit and deletes them.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.CreateSyncJobsUseCase

internal class ProcessAllSessionsUseCase(
    private val getAllSessionsUseCase: GetAllSessionsUseCase,
    private val createSyncJobsUseCase: CreateSyncJobsUseCase,
    private val getAllEventsByVisitIdUseCase: GetAllEventsByVisitIdUseCase,
    private val deleteEventsUseCase: DeleteEventsUseCase
) : UseCaseNoParamsNorResult {

    override fun start() {
        getAllSessionsUseCase.start().forEach { session ->
            createSyncJobsUseCase.start(CreateSyncJobsUseCase.Params(session.visitId))
            val events = getAllEventsByVisitIdUseCase.start(session.visitId)
            // Sync jobs are created before the events are deleted, and the events are copied into
            // an ArrayList for the delete use case.
            deleteEventsUseCase.start(ArrayList(events))
        }
    }
}
