/*
 * Reports navigation drawer transitions to session replay tracking. For each state it resolves the
 * compose view from the shared holder and, after DRAWER_EVENT_DELAY_MILLIS, reports OPEN as opened
 * and any other state as closed. No previous state is kept, so repeated calls with the same state
 * each produce an event. Nothing is tracked without a view.
 */
package com.dynatrace.android.internal.api.compose17.handler

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

class DrawerHandler : CoroutineHandler() {

    fun onDrawerChange(drawerState: ComposeDrawerState) {
        InstrumentorComposeApi.composeViewHolder?.toUIComposeView()?.also { view ->
            launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
                if (drawerState == ComposeDrawerState.OPEN) {
                    TrackingManager.trackingApi.trackNavigationDrawerOpened(view)
                } else {
                    TrackingManager.trackingApi.trackNavigationDrawerClosed(view)
                }
            }
        }
    }

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
