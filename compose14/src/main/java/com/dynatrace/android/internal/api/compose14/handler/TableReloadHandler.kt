/*
 * Reports a table reload when rows of a Compose layout carrying DTTableModifier are added, removed
 * or re-measured, but only while scrollStatusProvider reports no scroll. onAttach registers a
 * table's semanticsId and reports it. Later attach and detach events of its direct children then
 * report a change on that table. onRecomposedTable time-stamps registered tables, and
 * dispatchOnPositionedCallbacks uses fresh stamps to find the recomposed ancestor. Every report
 * goes through trackTableChange.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.DTTableModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job

internal class TableReloadHandler(private val scrollStatusProvider: ScrollStatusProvider) :
    CoroutineHandler() {
    /**
     * Holds the semanticsIds of registered tables; every child event and positioning callback is
     * checked against this set.
     */
    private val tableIds: MutableSet<Int> = mutableSetOf()
    private var recomposedTablesTimestamps = mutableMapOf<Int, Long>()
    private var pendingTableReloadJobs = mutableMapOf<Int, Job>()

    fun onAttach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling() || tableIds.contains(layoutInfo.semanticsId)) return

        val tableModifier = try {
            layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTTableModifier }?.modifier as? DTTableModifier
        } catch (e: Exception) {
            null
        }

        tableModifier?.let {
            // Returning here keeps the table's own attach from also being treated as a child of
            // another table.
            it.currentNode?.layoutInfo = layoutInfo
            tableIds.add(layoutInfo.semanticsId)

            trackTableChange(layoutInfo, layoutInfo.semanticsId)

            return
        }

        // Only a direct child of a registered table counts; deeper descendants are not matched.
        val parentSemanticId = layoutInfo.parentInfo?.semanticsId
        val isElementAdded = parentSemanticId != null && tableIds.contains(parentSemanticId)
        if (isElementAdded) {
            trackTableChange(layoutInfo.parentInfo!!, parentSemanticId!!)
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        val semanticsId = layoutInfo.semanticsId
        val parentSemanticsId = layoutInfo.parentInfo?.semanticsId

        // A detached table is unregistered without a report. A detached direct child of a
        // registered table reports a change on that table.
        val isTableRemoved = tableIds.remove(semanticsId)
        if (!isTableRemoved && parentSemanticsId != null && tableIds.contains(parentSemanticsId)) {
            trackTableChange(layoutInfo.parentInfo!!, parentSemanticsId)
        }
    }

    fun onRecomposedTable(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        if (tableIds.contains(layoutInfo.semanticsId)) {
            recomposedTablesTimestamps[layoutInfo.semanticsId] = System.currentTimeMillis()
        }
    }

    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling() || !tableIds.contains(layoutInfo.semanticsId)) {
            return
        }

        // Stamps 100 ms old or older are dropped. For example, a stamp at 1000 is kept at time
        // 1080 (delta 80) and dropped at 1100 (delta 100).
        recomposedTablesTimestamps = getRecentlyMeasuredTables()

        // When no stamped ancestor is found or no view maps to it, nothing is reported and the
        // stamps stay for later callbacks.
        val recomposedLayout = this.getRecomposedLayout(layoutInfo) ?: return
        val tableContainer = InstrumentorComposeApi.composeViewHolder
            ?.toUIComposeView(recomposedLayout) ?: return

        // Clearing the stamps here means one recomposition leads to at most one report.
        recomposedTablesTimestamps.clear()
        // The positioned table's own pending job is cancelled along with the ancestor's, so its
        // earlier report merges into this one.
        trackTableChange(
            listLayoutInfo = recomposedLayout,
            listSemanticId = recomposedLayout.semanticsId,
            cancelSemanticId = layoutInfo.semanticsId
        )
    }

    private fun getRecomposedLayout(layoutInfo: LayoutInfo): LayoutInfo? {
        // Walks up from the table. The first layout with a fresh stamp yields its parent, and
        // reaching a layout with no parent yields null.
        return if (recomposedTablesTimestamps.keys.contains(layoutInfo.semanticsId)) {
            layoutInfo.parentInfo
        } else {
            layoutInfo.parentInfo?.let { getRecomposedLayout(it) }
        }
    }

    private fun getRecentlyMeasuredTables(): MutableMap<Int, Long> {
        val currentTimestamp = System.currentTimeMillis()

        return recomposedTablesTimestamps
            .filter { timestamp ->
                val delta = currentTimestamp - timestamp.value
                delta < RECENT_MEASUREMENT_MILLIS
            }.toMutableMap()
    }

    private fun trackTableChange(
        listLayoutInfo: LayoutInfo,
        listSemanticId: Int,
        cancelSemanticId: Int? = null
    ) {
        // Debounce: the pending jobs keyed by listSemanticId and, when given, cancelSemanticId are
        // cancelled, and 850 ms is restarted. Only the last change in a burst is reported.
        pendingTableReloadJobs[cancelSemanticId ?: listSemanticId]?.cancel()
        pendingTableReloadJobs[listSemanticId]?.cancel()

        pendingTableReloadJobs[listSemanticId] =
            launchWithDelay(TABLE_RELOAD_EVENT_DELAY_MILLIS) {
                // The entry is removed before tracking, so a later change starts a fresh job.
                pendingTableReloadJobs.remove(listSemanticId)
                InstrumentorComposeApi.composeViewHolder?.let { holder ->
                    val table = holder.toUIComposeView(listLayoutInfo)
                        ?: return@let

                    TrackingManager.trackingApi.trackTableReload(table)
                }
            }
    }

    private companion object {
        const val TABLE_RELOAD_EVENT_DELAY_MILLIS = 850L
        const val RECENT_MEASUREMENT_MILLIS = 100L
    }
}
