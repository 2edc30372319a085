/*
 * Derives app foreground and background events from activity start and stop callbacks by keeping a
 * set of started activities keyed by activityInfoPair. Foreground fires when a start grows the set
 * to exactly one entry, and background fires when a stop empties it. Both are suppressed during a
 * configuration change or while uiState has no current view, and each is also checked against its
 * trigger gate.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.app.Activity
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.utils.ActivityIdentity
import java.util.Date
import java.util.HashSet

internal class LifecycleTracker(
    private val trackingObserver: TrackingObserver,
    private val uiState: UIState,
    private val activityIdentity: ActivityIdentity = ActivityIdentity,
) {
    // Started activities; the app is in the background once this becomes empty
    private val appActivities: HashSet<Pair<String, Int>> = HashSet()
    /**
     * Set by the most recently stopped activity, so a stop caused by a configuration change
     * suppresses both the background event and the foreground event when the recreated activity
     * starts.
     */
    private var changingConfiguration = false

    fun onActivityStarted(activity: Activity) {
        // Comparing sizes ignores a start for a pair already in the set; for example, a set of one
        // that receives the same pair again stays at one and sends no event.
        val sizeBeforeChange = appActivities.size
        appActivities.add(activityIdentity.activityInfoPair(activity))
        val sizeAfterChange = appActivities.size
        if ((
                sizeBeforeChange != sizeAfterChange &&
                    sizeAfterChange == 1 &&
                    !changingConfiguration &&
                    uiState.currentView != null
            )
        ) {
            if (ReplayEventTriggerGate.evaluate(ReplayEventTrigger.APP_FOREGROUND)) {
                trackingObserver.onForeground(Date())
            }
        }
    }

    fun onActivityPaused(activity: Activity) {
        // Paused activities are added too, so an activity that pauses without a recorded start
        // counts as present until it stops.
        appActivities.add(activityIdentity.activityInfoPair(activity))
    }

    fun onActivityStopped(activity: Activity) {
        changingConfiguration = activity.isChangingConfigurations
        appActivities.remove(activityIdentity.activityInfoPair(activity))

        if (appActivities.isEmpty() && !changingConfiguration && uiState.currentView != null) {
            if (ReplayEventTriggerGate.evaluate(ReplayEventTrigger.APP_BACKGROUND)) {
                trackingObserver.onBackground(Date())
            }
        }
    }
}
