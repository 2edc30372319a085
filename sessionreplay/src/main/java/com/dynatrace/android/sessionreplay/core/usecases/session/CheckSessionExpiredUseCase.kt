/*
 * Decides whether a stored session has outlived its retention window, measured from its last event
 * timestamp plus the configured retention time and checked with the time helper.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.configuration.AppConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.utils.TimeHelper
import com.dynatrace.android.sessionreplay.model.Session

class CheckSessionExpiredUseCase(
    private val timeHelper: TimeHelper,
    private val appConfig: AppConfiguration
) : UseCase<Session, Boolean> {

    override fun start(session: Session): Boolean? {
        return isExpired(session)
    }

    // Partially sent sessions are kept for the long retention time, all others for the short one
    private fun isExpired(session: Session): Boolean? {
        // A session with no last event timestamp yields null rather than true or false.
        return session.lastEventTimestamp?.run {
            (!session.isPartiallySent && isBeyond(this, appConfig.shortRetentionTime)) ||
                (session.isPartiallySent && isBeyond(this, appConfig.longRetentionTime))
        }
    }

    private fun isBeyond(from: Long, diff: Long): Boolean {
        // For example, a last event at 1000 with a retention of 500 gives 1500, and the session
        // counts as expired once that moment is past.
        val timestamp = from + diff
        return timeHelper.isPast(timestamp)
    }
}
