/*
 * Reports navigation drawer open and close events to the session-replay tracking API after a fixed
 * delay. Bottom drawers go through onBottomDrawerChange, which reports only a change from the last
 * state it saw. Modal drawers are reported on every call with no state kept. Both paths resolve
 * the compose view first and drop the event if it is unavailable.
 */
package com.dynatrace.android.internal.api.compose14.handler

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState.CLOSED
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState.OPEN
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class DrawerHandler : CoroutineHandler() {

    /**
     * Used only by bottom drawer calls. It starts as null, so the first state seen is stored but
     * not reported.
     */
    private var lastDrawerState: ComposeDrawerState? = null

    fun onBottomDrawerChange(drawerState: ComposeDrawerState) {
        // For example, OPEN followed by OPEN reports nothing, while OPEN followed by CLOSED
        // reports CLOSED once. The stored state is updated even when nothing is reported.
        if (lastDrawerState == OPEN && drawerState == CLOSED) {
            track(CLOSED)
        } else if (lastDrawerState == CLOSED && drawerState == OPEN) {
            track(OPEN)
        }

        lastDrawerState = drawerState
    }

    fun onModalDrawerChange(drawerState: ComposeDrawerState) {
        // There is no duplicate check here, so calling twice with OPEN schedules two open events.
        track(drawerState)
    }

    private fun track(drawerState: ComposeDrawerState) {
        val holder = InstrumentorComposeApi.getComposeViewHolder() ?: return
        val view = holder.toUIComposeView() ?: return

        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            // Any state other than OPEN is reported as a close.
            if (drawerState == OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(view)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(view)
            }
        }
    }

    private companion object {
        /**
         * Delay before a drawer state change is tracked.
         */
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
