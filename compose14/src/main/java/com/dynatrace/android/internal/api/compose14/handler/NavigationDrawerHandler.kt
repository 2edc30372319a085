/*
 * Turns Material3 DrawerState snapshots into drawer opened and closed events for session replay
 * tracking. onDrawerChange compares each snapshot with the previous one in lastDrawerState. Only
 * when a transition has just settled on the value it was heading to does it schedule the matching
 * tracking call after DRAWER_EVENT_DELAY_MILLIS via launchWithDelay. Calls must arrive in
 * observation order, since each one overwrites the stored snapshot.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.material3.toComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class NavigationDrawerHandler : CoroutineHandler() {

    // Last observed drawer state, used to detect when a transition has finished
    private var lastDrawerState: NavigationDrawerStateData? = null

    fun onDrawerChange(drawerState: DrawerState) {
        getNewNavigationDrawerState(drawerState)?.let {
            onNewDrawerState(it)
        }
    }

    private fun onNewDrawerState(composeDrawerState: ComposeDrawerState) {
        // The event is dropped when there is no view holder or it yields no UIComposeView.
        InstrumentorComposeApi.composeViewHolder?.let { viewHolder ->
            viewHolder.toUIComposeView()?.let { uiComposeView ->
                launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
                    // Any state other than OPEN is reported as closed.
                    if (composeDrawerState == ComposeDrawerState.OPEN) {
                        TrackingManager.trackingApi.trackNavigationDrawerOpened(uiComposeView)
                    } else {
                        TrackingManager.trackingApi.trackNavigationDrawerClosed(uiComposeView)
                    }
                }
            }
        }
    }

    private fun getNewNavigationDrawerState(drawerState: DrawerState): ComposeDrawerState? {
        var newDrawerState: ComposeDrawerState? = null
        // The first snapshot is only stored. Last (Closed, Open) then now (Open, Open) gives OPEN.
        // Now (Closed, Closed) gives null because the drawer settled away from its target, and a
        // settled last state also gives null.
        lastDrawerState?.let { lastDrawerState ->
            // 1. Drawer is transitioning
            if (lastDrawerState.currentValue != lastDrawerState.targetValue) {
                // 2. Drawer transition has finished
                if (drawerState.currentValue == drawerState.targetValue) {
                    // 3. New State (OPEN / CLOSED)
                    // 4. Transition consistency check
                    if (lastDrawerState.targetValue == drawerState.currentValue) {
                        newDrawerState = drawerState.toComposeDrawerState()
                    }
                }
            }
        }
        // Stored on every call, including ones that report nothing.
        lastDrawerState = drawerState.toDrawerStateData()
        return newDrawerState
    }
    
    private data class NavigationDrawerStateData(
        val currentValue: DrawerValue,
        val targetValue: DrawerValue,
    )

    private fun DrawerState.toDrawerStateData(): NavigationDrawerStateData =
        NavigationDrawerStateData(
            currentValue = currentValue,
            targetValue = targetValue,
        )

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
