/*
 * Tries to make room for an image of params.fileSize for the current visit, escalating step by
 * step and returning true as soon as the image fits. It first splits all sessions into the current
 * one, partially sent non-crashed ones and unsent non-crashed ones. It then purges screenshots and
 * cleans unsent sessions. If space is still short, it either stops and deletes the current session
 * when none of it was sent, or cleans sent sessions and, failing that, stops the current one.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionStopper
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetAllSessionsUseCase
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session

internal class FreeUpSpaceUseCase(
    private val getAllSessionsUseCase: GetAllSessionsUseCase,
    private val cleanSessionUseCase: CleanSessionUseCase,
    private val sessionStopper: SessionStopper,
    private val checkImageCanFitUseCase: CheckImageCanFitUseCase,
    private val purgeScreenshotsUseCase: PurgeScreenshotsUseCase
) : UseCase<FreeUpSpaceUseCase.Params, Boolean> {

    override fun start(params: Params): Boolean {
        val sessionData: SessionsData = getSessionsData(params.visitId)
        val currentSession = sessionData.current
        // If no stored session matches visitId, nothing is purged or cleaned and false is
        // returned.
        if (currentSession == null) {
            DTLogger.error("Free up space -> must be triggered by current session")
            return false
        }

        //try to clean screenshot for all sessions first
        DTLogger.warning("Free up space -> purge screenshots")
        val result = purgeScreenshotsUseCase.start()
        // A purge counts as enough only if it succeeds and its data is at least fileSize; for
        // example, freeing 300 for a file of 500 falls through to cleaning sessions, and so does
        // any non-success result.
        if (result is Result.Success && result.data >= params.fileSize) {
            return true
        }

        // clean sessions that were not sent and did not crash
        cleanSessions(sessionData.noSentNoCrashed)
        if (checkImageCanFitUseCase.start(params.fileSize)) {
            return true
        }

        // An unsent current session is stopped and deleted before any partly sent session is
        // touched, and false is returned even though space was freed.
        if (!currentSession.isPartiallySent) {
            DTLogger.warning("Free up space -> clean current not sent session")
            sessionStopper.run(false)
            cleanSessionUseCase.start(currentSession.visitId)
            return false
        }

        cleanSessions(sessionData.sentNoCrashed)

        return if(checkImageCanFitUseCase.start(params.fileSize)) {
            true
        } else {
            DTLogger.warning("Free up space -> stop current sent session")
            sessionStopper.run(false)
            false
        }

    }

    private fun cleanSessions(sessions: List<Session>) {
        DTLogger.warning("Free up space -> clean sessions: $sessions")

        sessions.forEach {
            cleanSessionUseCase.start(it.visitId)
        }
    }

    private fun getSessionsData(currentVisitId: String): SessionsData {
        var currentSession: Session? = null
        val sessionsSentNoCrashed = mutableListOf<Session>()
        val sessionsNoSentNoCrashed = mutableListOf<Session>()
        getAllSessionsUseCase.start().forEach {
            when {
                // The current visit is matched first, so it never lands in either list whatever
                // its flags. Crashed sessions match no branch and are never cleaned here.
                it.visitId == currentVisitId -> currentSession = it
                it.isPartiallySent && !it.didCrash -> sessionsSentNoCrashed.add(it)
                !it.didCrash -> sessionsNoSentNoCrashed.add(it)
            }
        }
        return SessionsData(currentSession, sessionsSentNoCrashed, sessionsNoSentNoCrashed)
    }

    private data class SessionsData (
        val current: Session?,
        val sentNoCrashed: List<Session>,
        val noSentNoCrashed: List<Session>
    )

    internal data class Params(
        val visitId: String,
        val fileSize: Long
    ) : UseCase.Params()
}
