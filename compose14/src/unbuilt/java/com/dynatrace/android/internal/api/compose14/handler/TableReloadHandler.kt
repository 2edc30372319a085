/*
 * Finds Compose layouts that carry a DTTableModifier and reports table reloads to session-replay
 * tracking after an 850 ms delay. onAttach registers a table by semantics id and schedules a
 * report. onDetach reports on the parent when a child of a registered table leaves.
 * onRecomposedTable timestamps registered tables, and dispatchOnPositionedCallbacks reports when
 * such a stamp is recent. Each entry point does nothing while scrolling, and all of them share the
 * id sets and the timestamp map with the delayed blocks.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.DTTableModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class TableReloadHandler(private val scrollStatusProvider: ScrollStatusProvider) :
    CoroutineHandler() {
    private val tableIds: MutableSet<Int> = mutableSetOf()
    /**
     * Semantics id to last recomposition time; replaced by a filtered copy on each positioning
     * pass.
     */
    private var recomposedTablesTimestamps: MutableMap<Int, Long> = mutableMapOf()

    // Tables whose delayed tracking has been scheduled but not yet run
    private val pendingTableTracking = mutableSetOf<Int>()

    fun onAttach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return
        // Skips a layout if it or any ancestor is still pending, or if it is already registered,
        // so each table is reported once until it is removed.
        if (isTracking(layoutInfo) || layoutInfo.semanticsId in tableIds) return

        // With no matching modifier, the cast of null to a non-null type throws, and the catch
        // turns that into null.
        val tableModifier = try {
            layoutInfo.modifierInfo.firstOrNull { it.modifier is DTTableModifier }
                ?.modifier as DTTableModifier
        } catch (e: Exception) {
            null
        }

        if (tableModifier != null) {
            tableModifier.getCurrentNode()?.setLayoutInfo(layoutInfo)
            tableIds.add(layoutInfo.semanticsId)
            pendingTableTracking.add(layoutInfo.semanticsId)
            launchWithDelay(TABLE_RELOAD_EVENT_DELAY_MILLIS) {
                // After removal, new attaches under this table are no longer suppressed by
                // isTracking.
                pendingTableTracking.remove(layoutInfo.semanticsId)
                InstrumentorComposeApi.composeViewHolder?.toUIComposeView(layoutInfo)?.let { view ->
                    TrackingManager.getTrackingApi().trackTableReload(view)
                }
            }
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return
        val parent = layoutInfo.parentInfo ?: return
        // Removing the parent id lets a later onAttach register that table again.
        if (tableIds.remove(parent.semanticsId) && !isTracking(layoutInfo)) {
            launchWithDelay(TABLE_RELOAD_EVENT_DELAY_MILLIS) {
                InstrumentorComposeApi.composeViewHolder?.toUIComposeView(parent)?.let { view ->
                    TrackingManager.getTrackingApi().trackTableReload(view)
                }
            }
        }
    }

    fun onRecomposedTable(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return
        if (layoutInfo.semanticsId in tableIds) {
            recomposedTablesTimestamps[layoutInfo.semanticsId] = System.currentTimeMillis()
        }
    }

    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        if (layoutInfo.semanticsId in tableIds) {
            // Keeps only stamps younger than 100 ms: a stamp at 1000 survives a check at 1099 but
            // not one at 1100.
            recomposedTablesTimestamps = getRecentlyMeasuredTables()
            val recomposedLayout = getRecomposedLayout(layoutInfo) ?: return
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView(recomposedLayout)?.let { view ->
                recomposedTablesTimestamps.clear()
                launchWithDelay(TABLE_RELOAD_EVENT_DELAY_MILLIS) {
                    TrackingManager.getTrackingApi().trackTableReload(view)
                }
            }
        }
    }

    /**
     * Recurses up the parent chain, so any pending ancestor counts.
     */
    private fun isTracking(layoutInfo: LayoutInfo): Boolean {
        return layoutInfo.semanticsId in pendingTableTracking ||
                (layoutInfo.parentInfo?.let { parentInfo -> isTracking(parentInfo) } ?: false)
    }

    /**
     * Starts at the layout itself and returns the parent of the first stamped node on the way up,
     * or null if none is stamped or the stamped node has no parent.
     */
    private fun getRecomposedLayout(layoutInfo: LayoutInfo): LayoutInfo? {
        return if (layoutInfo.semanticsId in recomposedTablesTimestamps.keys) {
            layoutInfo.parentInfo
        } else {
            layoutInfo.parentInfo?.let { getRecomposedLayout(it) }
        }
    }

    private fun getRecentlyMeasuredTables(): MutableMap<Int, Long> {
        val currentTime = System.currentTimeMillis()
        return recomposedTablesTimestamps.filter { (_, timestamp) ->
            (currentTime - timestamp) < RECENT_MEASUREMENT_MILLIS
        }.toMutableMap()
    }

    private companion object {
        const val TABLE_RELOAD_EVENT_DELAY_MILLIS: Long = 850
        const val RECENT_MEASUREMENT_MILLIS: Long = 100
    }
}
