/*
 * Reports a Compose display whenever navigation reaches a route that differs from the last one
 * recorded. This happens either by navigating forward or by popping back to a graph's start
 * destination.
 */
package com.dynatrace.android.internal.api.compose.handler

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

class DisplayByNavigationHandler(
    private val composeViewHolderWrapper: ComposeViewHolderWrapper,
) : CoroutineHandler() {
    /**
     * Both callbacks share this field, so navigating to a route and then popping back to a graph
     * whose start route is the same string reports only once.
     */
    private var lastNavigatorRoute: String = ""

    fun onNavControllerNavigate(navDestination: NavDestination) {
        navDestination.route?.also { navigatorRoute ->
            if (lastNavigatorRoute == navigatorRoute) {
                return
            }

            // The route is recorded even when no holder exists, so a later event with the same
            // route reports nothing either.
            lastNavigatorRoute = navigatorRoute
            composeViewHolderWrapper.last?.let {
                TrackingManager.trackingApi.trackComposeDisplay()
            }
        }
    }

    fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {
        // Uses the start route of the popped destination's parent graph. A null parent or null
        // start route leaves the state unchanged.
        navBackStackEntry.destination.parent?.startDestinationRoute?.also { startDestinationRoute ->
            if (lastNavigatorRoute == startDestinationRoute) {
                return
            }

            lastNavigatorRoute = startDestinationRoute
            composeViewHolderWrapper.last?.let {
                TrackingManager.trackingApi.trackComposeDisplay()
            }
        }
    }
}
