/*
 * Turns material3 DrawerState changes into navigation drawer opened or closed tracking events, and
 * reports only when a transition finishes. Each call compares the new state with the value pair
 * saved by the previous call and then overwrites it, so the order of calls matters and the state
 * persists across calls on one instance. A detected state is tracked through CoroutineHandler
 * after a fixed delay, against the view held by InstrumentorComposeApi.
 */
package com.dynatrace.android.internal.api.compose14.handler.material3

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.material3.toComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class NavigationDrawerHandler : CoroutineHandler() {

    /**
     * This is null until the first call, so the first call can never report anything.
     */
    private var lastDrawerState: NavigationDrawerStateData? = null

    fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        val newNavigationDrawerState = getNewNavigationDrawerState(drawerState) ?: return
        onNewDrawerState(newNavigationDrawerState)
    }

    private fun onNewDrawerState(composeDrawerState: ComposeDrawerState) {
        val uiComposeView = InstrumentorComposeApi.composeViewHolder?.toUIComposeView() ?: return

        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            if (composeDrawerState == ComposeDrawerState.OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(uiComposeView)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(uiComposeView)
            }
        }
    }

    private fun getNewNavigationDrawerState(drawerState: DrawerState): ComposeDrawerState? {
        // A new state is reported once a running transition has settled at its target value
        val composeDrawerState = lastDrawerState?.takeIf {
            // Example: previous Closed→Open and now Open→Open passes and reports the converted
            // state. Now Closed→Closed fails, because the settled value differs from the previous
            // target.
            it.currentValue != it.targetValue &&
                drawerState.currentValue == drawerState.targetValue &&
                it.targetValue == drawerState.currentValue
        }?.let {
            drawerState.toComposeDrawerState()
        }
        // This is updated even when nothing is reported, so each check sees the state immediately
        // before it.
        lastDrawerState = drawerState.toDrawerStateData()
        return composeDrawerState
    }

    private data class NavigationDrawerStateData(val currentValue: DrawerValue, val targetValue: DrawerValue)

    private fun DrawerState.toDrawerStateData() = NavigationDrawerStateData(currentValue, targetValue)

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
