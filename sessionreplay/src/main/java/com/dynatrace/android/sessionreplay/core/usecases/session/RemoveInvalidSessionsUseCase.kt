/*
 * Removes stale sessions from storage. It walks every stored session and skips the one whose
 * visitId equals the given id. Each other session is checked for expiry and for an invalid state,
 * and cleaned through its visit id if either check holds.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.CheckSessionEmptyUseCase
import com.dynatrace.android.sessionreplay.model.Session

internal class RemoveInvalidSessionsUseCase(
    private val getAllSessionsUseCase: GetAllSessionsUseCase,
    private val cleanSessionUseCase: CleanSessionUseCase,
    private val checkSessionExpiredUseCase: CheckSessionExpiredUseCase,
    private val checkSessionEmptyUseCase: CheckSessionEmptyUseCase,
) : UseCaseNoResult<String?> {

    override fun start(currentSessionVisitId: String?) {
        getAllSessionsUseCase.start().forEach { session: Session ->
            // The current session is skipped, only the other sessions are checked
            if (session.visitId == currentSessionVisitId) {
                return@forEach
            } else {
                val isSessionExpired = checkSessionExpiredUseCase.start(session)
                val isSessionStateInvalid = isNonCurrentSessionStateInvalid(session)

                // The `== true` comparison means only an explicit true from the expiry check
                // counts, so a null result is treated as not expired. Either reason alone is
                // enough to clean the session.
                if (isSessionExpired == true || isSessionStateInvalid) {
                    cleanSessionUseCase.start(session.visitId)
                }
            }
        }
    }

    private fun isNonCurrentSessionStateInvalid(session: Session): Boolean {
        // A session in a crash or trim-crash state is considered invalid when its didCrash flag
        // was never set.
        val crashStateSessionNotCrashed = (session.isCrash() || session.isTrimCrash()) && session.didCrash.not()
        val isSessionEmpty = checkSessionEmptyUseCase.start(session.visitId)

        // Any one of the three conditions makes the session invalid. The empty check has already
        // run by this point, even when an earlier condition holds.
        return session.isRecording() || crashStateSessionNotCrashed || isSessionEmpty
    }
}
