/*
 * Sends delayed table-reload tracking events for Compose layouts marked with a DTTableModifier,
 * and every public callback does nothing while scrollStatusProvider reports scrolling. onAttach
 * registers a marked layout and schedules a reload for it. onDetach schedules one for a registered
 * parent that loses a child. onRecomposedTable timestamps registered tables, and
 * dispatchOnPositionedCallbacks reports from a table stamped within the last 100 ms. While a
 * table's first event is pending, further events for it and its descendants are skipped.
 */
package com.dynatrace.android.internal.api.compose15.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose15.model.DTTableModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

class TableReloadHandler(private val scrollStatusProvider: ScrollStatusProvider) : CoroutineHandler() {

    /**
     * Semantics ids of registered tables; onAttach adds each id once and onDetach removes it.
     */
    private val tableIds = mutableSetOf<Int>()
    /**
     * A var because dispatchOnPositionedCallbacks swaps in a pruned copy on each call.
     */
    private var recomposedTablesTimestamps = mutableMapOf<Int, Long>()
    private val pendingTableTracking: MutableSet<Int> = mutableSetOf()

    fun onAttach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return
        if (isTracking(layoutInfo)) return
        if (tableIds.contains(layoutInfo.semanticsId)) return

        // Picks the first DTTableModifier among the layout's modifiers; the result is null when
        // there is none.
        val dtModifier = layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTTableModifier }?.modifier as? DTTableModifier
        if (dtModifier != null) {
            dtModifier.currentNode?.layoutInfo = layoutInfo
            tableIds.add(layoutInfo.semanticsId)
            // the table stays pending until its delayed reload event has been tracked
            pendingTableTracking.add(layoutInfo.semanticsId)
            launchWithDelay (TABLE_RELOAD_EVENT_DELAY_MILLIS){
                // The id is cleared before the view lookup, so the block stays pending for the
                // full delay even if no view resolves.
                pendingTableTracking.remove(layoutInfo.semanticsId)
                InstrumentorComposeApi.composeViewHolder?.let {
                    it.toUIComposeView(layoutInfo)?.let { containerTracker ->
                        TrackingManager.trackingApi.trackTableReload(containerTracker)
                    }
                }
            }
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        layoutInfo.parentInfo?.let { parentInfo ->
            val wasPresent = tableIds.remove(parentInfo.semanticsId)

            // Only a registered parent reports, and removing it means later detaches under it stay
            // silent until it re-attaches.
            if (!wasPresent) return
            // The check starts at the child and walks up, so a pending parent also blocks the
            // event.
            if (isTracking(layoutInfo)) return
            launchWithDelay (TABLE_RELOAD_EVENT_DELAY_MILLIS){
                InstrumentorComposeApi.composeViewHolder?.let {
                    it.toUIComposeView(parentInfo)?.let { containerTracker ->
                        TrackingManager.trackingApi.trackTableReload(containerTracker)
                    }
                }
            }
        }
    }

    fun onRecomposedTable(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        if (tableIds.contains(layoutInfo.semanticsId)) {
            recomposedTablesTimestamps.put(layoutInfo.semanticsId, System.currentTimeMillis())
        }
    }

    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        // With a stamp at 1000 ms, a call at 1080 keeps it, but a call at 1100 drops it because
        // 1100 - 1000 is not below 100.
        recomposedTablesTimestamps = getRecentlyMeasuredTables()
        val recomposedTable = getRecomposedLayout(layoutInfo) ?: return

        InstrumentorComposeApi.composeViewHolder?.let {
            it.toUIComposeView(recomposedTable)?.let { containerTracker ->
                recomposedTablesTimestamps.clear()
                launchWithDelay (TABLE_RELOAD_EVENT_DELAY_MILLIS){
                    TrackingManager.trackingApi.trackTableReload(containerTracker)
                }
            }
        }
    }

    /**
     * Recursively checks this layout and each ancestor against the pending set.
     */
    private fun isTracking(layoutInfo: LayoutInfo): Boolean {
        if (pendingTableTracking.contains(layoutInfo.semanticsId)) return true

        return layoutInfo.parentInfo?.let { isTracking(it) } ?: false
    }

    private fun getRecomposedLayout(layout: LayoutInfo): LayoutInfo? {
        // This returns the parent of the first stamped layout found, not that layout itself: for a
        // child C under stamped table T inside P, the result is P.
        return if (recomposedTablesTimestamps.keys.contains(layout.semanticsId)) {
            layout.parentInfo
        } else {
            layout.parentInfo?.let { getRecomposedLayout(it) }
        }
    }

    private fun getRecentlyMeasuredTables(): MutableMap<Int, Long> {
        val currentTime = System.currentTimeMillis()
        return recomposedTablesTimestamps.filterValues {
            currentTime - it < RECENT_MEASUREMENT_MILLIS
        }.toMutableMap()
    }

    private companion object {
        //delay before a table reload event is tracked
        const val TABLE_RELOAD_EVENT_DELAY_MILLIS = 850L

        //only tables recomposed less than this many milliseconds ago react to a measure request
        const val RECENT_MEASUREMENT_MILLIS = 100L
    }
}
