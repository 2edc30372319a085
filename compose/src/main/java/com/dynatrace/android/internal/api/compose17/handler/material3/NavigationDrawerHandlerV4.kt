/*
 * Reports navigation drawer open and close events from the DrawerState handed to
 * onDrawerStateChange, with no memory of earlier calls. getNewNavigationDrawerState turns a
 * settled state into OPEN or CLOSED, and onNewDrawerState schedules the matching TrackingManager
 * call through launchWithDelay with sync set.
 */
package com.dynatrace.android.internal.api.compose17.handler.material3

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

@ExperimentalMaterial3Api
internal class NavigationDrawerHandlerV4 : CoroutineHandler() {

    private companion object {
        @Deprecated(
            message = "This value is not used anymore",
            level = DeprecationLevel.HIDDEN,
        )
        const val DRAWER_EVENT_DELAY_MILLIS: Long = 300L
    }

    fun onDrawerStateChange(drawerState: DrawerState) {
        // Mid-transition states, where the current and target values differ, return null here and
        // schedule nothing.
        val newDrawerState = getNewNavigationDrawerState(drawerState) ?: return
        onNewDrawerState(newDrawerState)
    }

    private fun onNewDrawerState(composeDrawerState: ComposeDrawerState) {
        // The view is resolved before the delay, and without one nothing is scheduled.
        InstrumentorComposeApi.composeViewHolder?.toUIComposeView()?.let {
            // Events are reported after a short delay
            launchWithDelay(300L, sync = true) {
                if (composeDrawerState == ComposeDrawerState.OPEN) {
                    TrackingManager.trackingApi.trackNavigationDrawerOpened(it)
                } else {
                    TrackingManager.trackingApi.trackNavigationDrawerClosed(it)
                }
            }
        }
    }

    private fun getNewNavigationDrawerState(drawerState: DrawerState): ComposeDrawerState? {
        // Only settled pairs count: (Open, Open) gives OPEN and (Closed, Closed) gives CLOSED. So
        // each call that sees a settled drawer schedules an event, including repeats of the same
        // value.
        val (previous, current) = drawerState.currentValue to drawerState.targetValue

        return when {
            previous == DrawerValue.Open && current == DrawerValue.Open -> ComposeDrawerState.OPEN
            previous == DrawerValue.Closed && current == DrawerValue.Closed -> ComposeDrawerState.CLOSED
            else -> null
        }
    }
}
