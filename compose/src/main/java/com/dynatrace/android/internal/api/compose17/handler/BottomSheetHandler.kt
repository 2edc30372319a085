/*
 * Turns successive Material3 bottom-sheet state snapshots into drawer opened/closed events for
 * session replay. Each onSheetStateChange call compares the new snapshot with the one kept from
 * the previous call. A state is emitted only when the previous snapshot was mid-transition and the
 * new one has settled on that previous target. onNewState then resolves the compose view from the
 * shared holder and, after a fixed delay, reports open or closed to the tracking API. The stored
 * snapshot is replaced on every call, so calls must arrive in order.
 */
package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose17.model.material3.toComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

@OptIn(ExperimentalMaterial3Api::class)
internal class BottomSheetHandler : CoroutineHandler()  {

    /**
     * Snapshot from the previous call; it is null until the first call, so the first call never
     * emits anything.
     */
    private var lastSheetState: SheetStateData? = null

    fun onSheetStateChange(sheetState: SheetState) {
        getNewSheetState(sheetState)?.also {drawerState ->
            onNewState(drawerState)
        }
    }

    private fun onNewState(composeDrawerState: ComposeDrawerState) {
        // Without a view holder, or if it yields no view, the transition is dropped. The view is
        // resolved before the delay starts, not after.
        InstrumentorComposeApi.composeViewHolder?.toUIComposeView()?.also { view ->
            launchWithDelay(DRAWER_EVENT_DELAY_MILLIS) {
                // Any state other than OPEN is reported as closed.
                if (composeDrawerState == ComposeDrawerState.OPEN) {
                    TrackingManager.trackingApi.trackNavigationDrawerOpened(view)
                } else {
                    TrackingManager.trackingApi.trackNavigationDrawerClosed(view)
                }
            }
        }
    }

    private fun getNewSheetState(sheetState: SheetState) =

        lastSheetState?.let {
            // Example: previous Hidden→Expanded, new Expanded→Expanded. The previous snapshot was
            // moving and the new one is settled on the previous target, so the sheet's state is
            // emitted. If the sheet settles on a different value, or is still moving, the result
            // is null.
            if (it.currentValue.name != it.targetValue.name) {
                if(sheetState.currentValue.name == sheetState.targetValue.name) {
                    if(it.targetValue.name == sheetState.currentValue.name) {
                        sheetState.toComposeDrawerState()
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        }.also {
            // Runs whether or not a state was emitted, so the next call compares against this
            // snapshot.
            lastSheetState = sheetState.toSheetStateData()
        }

    private data class SheetStateData(
        val currentValue: SheetValue,
        val targetValue: SheetValue,
    )

    @OptIn(ExperimentalMaterial3Api::class)
    private fun SheetState.toSheetStateData() = SheetStateData(
        currentValue = this.currentValue,
        targetValue = this.targetValue
    )

    private companion object {
        const val DRAWER_EVENT_DELAY_MILLIS = 300L
    }
}
