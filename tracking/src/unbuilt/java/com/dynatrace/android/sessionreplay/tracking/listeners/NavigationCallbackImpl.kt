/*
 * Forwards home and recents navigation callbacks to the navigation tracker from the factory, each
 * tagged with its navigation type.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import com.dynatrace.android.sessionreplay.tracking.trackers.NavigationTracker
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory

open class NavigationCallbackImpl(private val trackerFactory: TrackerFactory) : NavigationCallback {

    override fun onHomeNavigation() {
        // The tracker is fetched on every call, so a null result simply drops this event.
        trackerFactory.getNavigationTracker()?.trackNavigationEvent(NavigationTracker.NavigationType.HOME)
    }

    override fun onRecentsNavigation() {
        trackerFactory.getNavigationTracker()?.trackNavigationEvent(NavigationTracker.NavigationType.RECENTS)
    }
}
