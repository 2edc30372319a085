/*
 * Starts a new session in three fixed steps: it processes old sessions, runs the sync-jobs use
 * case, and then saves the given session wrapped in SaveSessionParams. Nothing is returned.
 */
package com.dynatrace.android.sessionreplay.core.usecases.flow

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.ProcessOldSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SaveSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncJobsUseCase
import com.dynatrace.android.sessionreplay.model.Session

internal class NewSessionFlow(
    private val processOldSessionsUseCase: ProcessOldSessionsUseCase,
    private val syncJobsUseCase: SyncJobsUseCase,
    private val saveSessionUseCase: SaveSessionUseCase
) : UseCase<Session, Unit> {

    override fun start(session: Session) {
        // Old sessions are processed and synced before the new session is saved, so the new
        // session is not yet stored while those two steps run.
        processOldSessionsUseCase.start()
        syncJobsUseCase.start()
        saveSessionUseCase.start(
            SaveSessionUseCase.SaveSessionParams(session)
        )
    }
}
