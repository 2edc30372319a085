/*
 * Turns Material3 DrawerState updates into drawer open and close tracking events. Each call
 * compares the incoming state with the snapshot kept from the previous call and yields at most one
 * OPEN or CLOSED. It then replaces that snapshot. Events are sent after a fixed delay, once a
 * compose view can be resolved.
 */
package com.dynatrace.android.internal.api.compose15.handler

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose15.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose15.model.material3.toComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class NavigationDrawerHandler : CoroutineHandler() {

    /**
     * Values seen on the previous call. It is null before the first call, so the first update
     * never produces an event.
     */
    private var lastDrawerState: NavigationDrawerStateData? = null

    @ExperimentalMaterial3Api
    fun onDrawerStateChange(drawerState: DrawerState) {
        val newDrawerState = getNewNavigationDrawerState(drawerState) ?: return
        onNewDrawerState(newDrawerState)
    }

    private fun onNewDrawerState(composeDrawerState: ComposeDrawerState) {
        val uiComposeView =
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView() ?: return
        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            if (composeDrawerState == ComposeDrawerState.OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(uiComposeView)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(uiComposeView)
            }
        }
    }

    // A new state is reported only once a running transition has settled on its previous target.
    @ExperimentalMaterial3Api
    private fun getNewNavigationDrawerState(drawerState: DrawerState): ComposeDrawerState? {
        // Example: the previous call saw current Closed and target Open, and now both values are
        // Open. All three checks hold, so the open state is reported. A drawer still moving, or
        // one that was already settled before, yields null.
        val newState =
            if (
                lastDrawerState?.currentValue != lastDrawerState?.targetValue
                && drawerState.currentValue == drawerState.targetValue
                && lastDrawerState?.targetValue == drawerState.currentValue
            ) {
                drawerState.toComposeDrawerState()
            } else {
                null
            }
        // Stored after the check on every call, even when no event results.
        lastDrawerState = drawerState.toDrawerStateData()
        return newState
    }

    @ExperimentalMaterial3Api
    private data class NavigationDrawerStateData(
        val currentValue: DrawerValue,
        val targetValue: DrawerValue,
    )

    @ExperimentalMaterial3Api
    private fun DrawerState.toDrawerStateData(): NavigationDrawerStateData {
        return NavigationDrawerStateData(
            this.currentValue,
            this.targetValue
        )
    }

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS: Long = 300
    }
}
