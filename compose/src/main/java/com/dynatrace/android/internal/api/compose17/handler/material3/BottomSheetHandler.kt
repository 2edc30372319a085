/*
 * Turns bottom sheet state changes into navigation drawer open and close tracking events. Each
 * observed SheetState goes to onSheetStateChange. getNewSheetState reduces it to OPEN, CLOSED or
 * nothing, and onNewState schedules the matching TrackingManager call through the inherited
 * launchWithDelay. No state is kept between calls.
 */
package com.dynatrace.android.internal.api.compose17.handler.material3

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

@ExperimentalMaterial3Api
internal class BottomSheetHandler : CoroutineHandler() {

    private companion object {
        @Deprecated(
            message = "This value is not used anymore",
            level = DeprecationLevel.HIDDEN,
        )
        const val DRAWER_EVENT_DELAY_MILLIS: Long = 300L
    }

    fun onSheetStateChange(sheetState: SheetState) {
        val newSheetState = getNewSheetState(sheetState) ?: return
        onNewState(newSheetState)
    }

    private fun onNewState(composeDrawerState: ComposeDrawerState) {
        // Without a view holder or a resolved view nothing is scheduled, and the view is captured
        // now, before the delay starts.
        InstrumentorComposeApi.composeViewHolder?.toUIComposeView()
            ?.let {
                // Events are reported after a short delay
                launchWithDelay(300L, sync = true) {
                    if (composeDrawerState == ComposeDrawerState.OPEN) {
                        TrackingManager.trackingApi.trackNavigationDrawerOpened(it)
                    } else {
                        TrackingManager.trackingApi.trackNavigationDrawerClosed(it)
                    }
                }
            }
    }

    private fun getNewSheetState(sheetState: SheetState): ComposeDrawerState? {
        // The sheet's settled value is paired with the value it is heading to. For example,
        // Expanded to Hidden means a dismiss has started and yields CLOSED, while any pair
        // involving PartiallyExpanded yields null.
        val (previous, current) = sheetState.currentValue to sheetState.targetValue

        return when {
            previous == SheetValue.Expanded && current == SheetValue.Expanded -> ComposeDrawerState.OPEN
            previous == SheetValue.Expanded && current == SheetValue.Hidden -> ComposeDrawerState.CLOSED
            else -> null
        }
    }
}
