/*
 * Decides whether a session can be synced: it succeeds only when the session's state is FULL and
 * the expiry check does not report it expired, and only the expired case also notifies the error
 * handler before returning FAILURE.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionState

internal class PrepareCurrentSessionUseCase(
    private val checkSessionExpiredUseCase: CheckSessionExpiredUseCase,
    private val sessionErrorHandler: SessionErrorHandler,
) : UseCase<Session, PrepareCurrentSessionResult> {
    override fun start(session: Session): PrepareCurrentSessionResult {
        // The state check comes first, so the expiry check and error handler run only for FULL
        // sessions.
        val result = when {
            (session.sessionState == SessionState.FULL).not() -> {
                DTLogger.info("Current session is not full, sync not possible")
                PrepareCurrentSessionResult.FAILURE
            }
            // Only a result equal to true counts as expired; anything else falls through to
            // SUCCESS.
            checkSessionExpiredUseCase.start(session) == true -> {
                DTLogger.info("Current session is expired, sync not possible")
                sessionErrorHandler.handleExpiredError()
                PrepareCurrentSessionResult.FAILURE
            }
            else -> PrepareCurrentSessionResult.SUCCESS
        }
        return result
    }
}
