/*
 * Reports drawer open or close for an already mapped ComposeDrawerState: it resolves the current
 * compose view and, after a fixed delay, sends OPEN as opened and any other state as closed.
 */
package com.dynatrace.android.internal.api.compose15.handler

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose15.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class DrawerHandler : CoroutineHandler() {

    fun onDrawerChange(drawerState: ComposeDrawerState) {
        val uiComposeView =
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView() ?: return
        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            if (drawerState == ComposeDrawerState.OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(uiComposeView)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(uiComposeView)
            }
        }
    }

    private companion object {
        /**
         * The event is sent this many milliseconds after the change is reported, the same delay
         * the other drawer handlers use.
         */
        const val DRAWER_EVENT_DELAY_MILLIS: Long = 300
    }
}
