/*
 * Turns Material 3 sheet state snapshots into open and closed drawer events and reports them to
 * the session-replay tracking API after a fixed delay. onSheetStateChange maps the current and
 * target sheet values to a ComposeDrawerState, and onNewState resolves the compose view and
 * schedules the tracking call. No state is kept between calls, so two matching snapshots in a row
 * each schedule an event.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState.CLOSED
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState.OPEN
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class BottomSheetHandler : CoroutineHandler() {

    fun onSheetStateChange(sheetState: SheetState) {
        // A null result means this pair of values is not tracked, so nothing is scheduled.
        val newSheetState = getNewSheetState(sheetState) ?: return

        onNewState(newSheetState)
    }

    private fun onNewState(composeDrawerState: ComposeDrawerState) {
        // The holder and its view are both resolved before the delay starts; if either is missing,
        // the change is dropped rather than retried.
        val holder = InstrumentorComposeApi.getComposeViewHolder() ?: return
        val view = holder.toUIComposeView() ?: return

        launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
            if (composeDrawerState == OPEN) {
                TrackingManager.trackingApi.trackNavigationDrawerOpened(view)
            } else {
                TrackingManager.trackingApi.trackNavigationDrawerClosed(view)
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    private fun getNewSheetState(sheetState: SheetState) = when {
        // An expanded sheet whose target is Hidden counts as closing. For example, current
        // Expanded with target PartiallyExpanded falls through to null and is not reported.
        sheetState.currentValue == SheetValue.Expanded && sheetState.targetValue == SheetValue.Hidden -> CLOSED
        // A sheet moving from Hidden to Expanded is reported only when a snapshot arrives with
        // both values Expanded, not while the move is still targeted.
        sheetState.currentValue == SheetValue.Expanded && sheetState.targetValue == SheetValue.Expanded -> OPEN
        else -> null
    }

    private companion object {
        /**
         * Delay before a sheet state change is tracked.
         */
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
