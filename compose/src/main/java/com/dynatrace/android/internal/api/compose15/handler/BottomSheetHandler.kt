/*
 * Turns Material3 bottom sheet state changes into navigation drawer open and close tracking
 * events. onSheetStateChange maps the SheetState to OPEN or CLOSED and skips any other
 * combination. onNewState then resolves the current compose view and reports the event after a
 * fixed delay, using the launching support inherited from CoroutineHandler.
 */
package com.dynatrace.android.internal.api.compose15.handler

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose15.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class BottomSheetHandler : CoroutineHandler() {

    @ExperimentalMaterial3Api
    fun onSheetStateChange(sheetState: SheetState) {
        val newSheetState = getNewSheetState(sheetState) ?: return
        onNewState(newSheetState)
    }

    private fun onNewState(composeDrawerState: ComposeDrawerState) {
        // Without a held compose view nothing is scheduled.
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

    private fun getNewSheetState(sheetState: SheetState): ComposeDrawerState? {
        // Only a sheet whose current value is Expanded counts: target Hidden means it is closing,
        // and target Expanded means it has settled open. Any other current value yields null and
        // no event.
        return if (sheetState.currentValue == SheetValue.Expanded && sheetState.targetValue == SheetValue.Hidden) {
            ComposeDrawerState.CLOSED
        } else if (sheetState.currentValue == SheetValue.Expanded && sheetState.targetValue == SheetValue.Expanded){
            ComposeDrawerState.OPEN
        } else {
            null
        }
    }

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS: Long = 300
    }
}
