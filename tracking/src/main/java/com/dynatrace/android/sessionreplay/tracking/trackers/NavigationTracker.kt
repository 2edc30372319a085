/*
 * Forwards back, home and recents presses to the NavigationObserver with one shared timestamp,
 * choosing the callback by NavigationType.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.observer.NavigationObserver
import java.util.Date

internal class NavigationTracker(
    private val navigationObserver: NavigationObserver,
    private val uiState: UIState,
) {
    /**
     * Called when the user triggers back button or the home or recent apps button
     */
    fun trackNavigationEvent(navigationType: NavigationType) {
        // Presses are dropped while UIState holds no current view, so nothing reaches the observer
        // then.
        if (uiState.currentView == null) return
        val time = Date()

        // The when covers every enum entry, so adding a NavigationType forces a new branch here.
        when (navigationType) {
            NavigationType.BACK -> navigationObserver.onBackNavigation(time)
            NavigationType.HOME -> navigationObserver.onHomeNavigation(time)
            NavigationType.RECENTS -> navigationObserver.onRecentsNavigation(time)
        }
    }

    enum class NavigationType {
        BACK,
        HOME,
        RECENTS,
    }
}
