/*
 * Reports navigation drawer open and close events once a drawer transition has settled.
 * onDrawerStateChange passes each DrawerState to getNewNavigationDrawerState, which compares it
 * with the snapshot kept from the previous call. Only a detected settle reaches onNewDrawerState,
 * which schedules the TrackingManager call after a delay. Because that snapshot is shared across
 * calls, the result of each call depends on the calls before it.
 */
package com.dynatrace.android.internal.api.compose17.handler.material3

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose17.model.material3.toComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

@ExperimentalMaterial3Api
internal class NavigationDrawerHandler : CoroutineHandler() {

    private companion object {
        @Deprecated(
            message = "This value is not used anymore",
            level = DeprecationLevel.HIDDEN,
        )
        const val DRAWER_EVENT_DELAY_MILLIS: Long = 300L
    }

    /**
     * Holds the current and target value seen on the previous call, and stays null until the first
     * call.
     */
    private var lastDrawerState: NavigationDrawerStateData? = null

    fun onDrawerStateChange(drawerState: DrawerState) {
        val newDrawerState = getNewNavigationDrawerState(drawerState) ?: return
        onNewDrawerState(newDrawerState)
    }

    private fun onNewDrawerState(composeDrawerState: ComposeDrawerState) {
        InstrumentorComposeApi.composeViewHolder?.toUIComposeView()?.let {
            // Events are reported after a short delay
            launchWithDelay(300L) {
                if (composeDrawerState == ComposeDrawerState.OPEN) {
                    TrackingManager.trackingApi.trackNavigationDrawerOpened(it)
                } else {
                    TrackingManager.trackingApi.trackNavigationDrawerClosed(it)
                }
            }
        }
    }

    private fun getNewNavigationDrawerState(drawerState: DrawerState): ComposeDrawerState? {
        // On the first call the snapshot is null, so let yields null and only the snapshot is
        // recorded.
        val newNavigationDrawerState = lastDrawerState?.let { lastState ->
            // A new state is reported once a transition has settled on the previous target
            val navigationHasChanged = lastState.currentValue != lastState.targetValue
            val isNewStateTheFinalState = drawerState.currentValue == drawerState.targetValue
            val newStateIsNewTargetState = lastState.targetValue == drawerState.currentValue
            // For example, a previous snapshot of (Closed, Open) followed by (Open, Open) passes
            // all three checks and reports the mapped Open state. A repeated (Open, Open) then
            // fails the first check, so a settled drawer is reported only once.
            if (navigationHasChanged && isNewStateTheFinalState && newStateIsNewTargetState) {
                drawerState.toComposeDrawerState()
            } else {
                null
            }
        }
        // The snapshot is replaced on every call, after the comparison, so the next call is
        // compared against this one.
        lastDrawerState = drawerState.toDrawerStateData()
        return newNavigationDrawerState
    }

    /**
     * Snapshot of the current and target value of a [DrawerState].
     */
    private data class NavigationDrawerStateData(val currentValue: DrawerValue, val targetValue: DrawerValue)

    private fun DrawerState.toDrawerStateData() = NavigationDrawerStateData(this.currentValue, this.targetValue)
}
