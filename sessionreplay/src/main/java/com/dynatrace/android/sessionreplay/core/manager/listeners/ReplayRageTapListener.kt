/*
 * Forwards each detected rage tap to SessionReplayManager as the first tap's down time, the last
 * tap's up time and the tap count; the session and evaluateSessionSplit arguments are not used.
 */
package com.dynatrace.android.sessionreplay.core.manager.listeners

import com.dynatrace.android.agent.data.Session
import com.dynatrace.android.ragetap.detection.RageTap
import com.dynatrace.android.ragetap.detection.RageTapListener
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager

internal class ReplayRageTapListener : RageTapListener {
    override fun onRageTap(session: Session, rageTap: RageTap, evaluateSessionSplit: Boolean) {
        val firstDownTime = rageTap.firstTap.tapDown.eventTime
        val lastUpTime = rageTap.lastTap.tapUp.eventTime
        val totalTouches = rageTap.numOfTaps
        SessionReplayManager.onRageTap(firstDownTime, lastUpTime, totalTouches)
    }
}
