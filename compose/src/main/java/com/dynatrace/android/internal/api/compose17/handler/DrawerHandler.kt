/*
 * Turns a drawer state change into a delayed tracking event. It resolves the current compose view,
 * waits a fixed delay, then records the drawer as opened or closed.
 */
package com.dynatrace.android.internal.api.compose17.handler

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class DrawerHandler : CoroutineHandler() {

    private companion object {
        /**
         * Delay before a drawer state change is reported
         */
        @Deprecated("")
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }

    fun onDrawerChange(drawerState: ComposeDrawerState) {
        // If no view holder or view can be resolved, the change is dropped without scheduling
        // anything.
        val composeViewHolder = InstrumentorComposeApi.getComposeViewHolder() ?: return
        val uiComposeView = composeViewHolder.toUIComposeView() ?: return

        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            // Only OPEN counts as opened; every other state is reported as closed.
            if (drawerState == ComposeDrawerState.OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(uiComposeView)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(uiComposeView)
            }
        }
    }
}
