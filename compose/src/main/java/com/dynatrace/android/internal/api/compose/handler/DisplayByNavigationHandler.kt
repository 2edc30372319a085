/*
 * Reports a Compose navigation display to the tracking API whenever the route reached by
 * navigating forward or by popping the back stack differs from the last route either callback
 * recorded.
 */
package com.dynatrace.android.internal.api.compose.handler

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class DisplayByNavigationHandler(
    private val composeViewHolderWrapper: ComposeViewHolderWrapper
) : CoroutineHandler() {

    private var lastNavigatorRoute: String = ""

    fun onNavControllerNavigate(navDestination: NavDestination) {
        val routeName = navDestination.route ?: return

        if (lastNavigatorRoute == routeName) {
            return
        }
        lastNavigatorRoute = routeName

        // The route is recorded even when the wrapper has no last element, so a later call with
        // the same route is still suppressed.
        when (composeViewHolderWrapper.last) {
            null -> { }
            else -> TrackingManager.trackingApi.trackComposeNavigationDisplay()
        }
    }

    fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {
        // Uses the start route of the popped entry's parent graph; when there is none, the call
        // returns before the stored route is touched.
        val routeName = navBackStackEntry.destination.parent?.startDestinationRoute ?: return

        if (lastNavigatorRoute == routeName) {
            return
        }
        lastNavigatorRoute = routeName

        when (composeViewHolderWrapper.last) {
            null -> { }
            else -> TrackingManager.trackingApi.trackComposeNavigationDisplay()
        }
    }
}
