package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView

/***
 *
 * @internal
 * The interface NavigationDrawerTracker introduces specific behavior for detecting
 * navigation drawer gesture.
 */
internal interface NavigationDrawerTracker {
    /** It tracks navigation drawer opened. */
    fun trackNavigationDrawerOpened(uiComposeView: UIComposeView)

    /** It tracks navigation drawer closed. */
    fun trackNavigationDrawerClosed(uiComposeView: UIComposeView)
}
