/*
 * Turns material3 SheetState changes into drawer opened or closed tracking events.
 * onSheetStateChange classifies the state and drops anything that is neither settled at expanded
 * nor moving from expanded to hidden. onNewState then schedules the tracking call through
 * CoroutineHandler after a fixed delay, aimed at the view held by InstrumentorComposeApi.
 */
package com.dynatrace.android.internal.api.compose14.handler.material3

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class BottomSheetHandler : CoroutineHandler() {
    fun onSheetStateChange(sheetState: SheetState) {
        val newSheetState = getNewSheetState(sheetState) ?: return
        onNewState(newSheetState)
    }

    private fun onNewState(composeDrawerState: ComposeDrawerState) {
        // If no compose view is held, no event is scheduled. The view is resolved now, not when
        // the delayed block runs.
        val uiComposeView = InstrumentorComposeApi.composeViewHolder?.toUIComposeView() ?: return

        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            if (composeDrawerState == ComposeDrawerState.OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(uiComposeView)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(uiComposeView)
            }
        }
    }

    private fun getNewSheetState(sheetState: SheetState): ComposeDrawerState? {
        // Expanded moving to Hidden counts as closing and a settled Expanded counts as open. Any
        // state involving PartiallyExpanded, for example, gives null.
        return if (sheetState.currentValue == SheetValue.Expanded && sheetState.targetValue == SheetValue.Hidden) {
            ComposeDrawerState.CLOSED
        } else if (sheetState.currentValue == SheetValue.Expanded && sheetState.targetValue == SheetValue.Expanded) {
            ComposeDrawerState.OPEN
        } else {
            null
        }
    }

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
