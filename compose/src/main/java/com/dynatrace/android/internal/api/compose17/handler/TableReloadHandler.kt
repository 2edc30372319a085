package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.DTTableModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job

internal class TableReloadHandler(
    private val scrollStatusProvider: ScrollStatusProvider,
) : CoroutineHandler() {
    private val tableIds: MutableMap<Int, LayoutInfo> = mutableMapOf()
    private var recomposedTablesTimestamps: MutableMap<Int, Long> = mutableMapOf()
    private var pendingTableReloadJobs: MutableMap<Int, Job> = mutableMapOf()

    fun onAttach(layoutInfo: LayoutInfo) {
        // Attach and detach events are ignored while scrolling, and a table already tracked is not
        // registered twice.
        if (scrollStatusProvider.isScrolling() || tableIds.keys.contains(layoutInfo.semanticsId)) return

        // To detect a table, we look for a DTTableModifier on the node.
        val dtTableModifier = try {
            // When no modifier matches, casting null to the non-null DTTableModifier type throws,
            // and the catch turns that into null, so a non-table node falls through to the parent
            // check.
            layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTTableModifier }?.modifier as DTTableModifier
        } catch (e: Exception) {
            null
        }

        if (dtTableModifier != null) {
            dtTableModifier.currentNode?.layoutInfo = layoutInfo
            tableIds[layoutInfo.semanticsId] = layoutInfo
            trackTableChange(layoutInfo, layoutInfo.semanticsId)
        } else {
            val parent = layoutInfo.parentInfo
            val parentSemanticId = parent?.semanticsId

            // If the parent is a table, track the change against its ID.
            // An element was added to the list.
            val parentCaused = parent != null && parentSemanticId != null && tableIds.keys.contains(parentSemanticId)

            if (parentCaused) {
                trackTableChange(parent, parentSemanticId)
            }
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        val semanticsId = layoutInfo.semanticsId
        val parent = layoutInfo.parentInfo
        val parentSemanticId = parent?.semanticsId

        // remove returns null when this node was not a tracked table, which is how a removed row
        // is told apart from a removed table.
        val removedTable = tableIds.remove(semanticsId)
        if (removedTable == null && parent != null && parentSemanticId != null) {
            // This element was a row (a child of a table).
            // An element was removed from the list.
            val parentWasTable = tableIds.keys.contains(parentSemanticId)

            if (parentWasTable) {
                trackTableChange(parent, parentSemanticId)
            }
        }
    }

    fun onRecomposedTable(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling()) return

        if (tableIds.keys.contains(layoutInfo.semanticsId)) {
            // Keep track of every table recomposition together with its timestamp,
            // so that later only the recompositions younger than RECENT_MEASUREMENT_MILLIS are used.
            recomposedTablesTimestamps[layoutInfo.semanticsId] = System.currentTimeMillis()
        }
    }

    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        if (scrollStatusProvider.isScrolling() || !tableIds.keys.contains(layoutInfo.semanticsId)) return

        // Drops stale recomposition records first so the upward search below only matches
        // recompositions from the current change.
        recomposedTablesTimestamps = getRecentlyMeasuredTables()

        val layout = layoutInfo.getRecomposedLayout() ?: return

        val uiView = InstrumentorComposeApi.composeViewHolder?.toUIComposeView(layout)
        if (uiView != null) {
            // Once a reload is scheduled, all records are cleared so later positioning callbacks
            // are not attributed to the same recomposition.
            recomposedTablesTimestamps.clear()

            trackTableChange(layout, layout.semanticsId, layoutInfo.semanticsId)
        }
    }

    @Suppress("unused")
    fun onNodePositioned(
        layoutInfo: LayoutInfo,
        childrenSemanticsIds: List<Int>,
    ) {
        if (scrollStatusProvider.isScrolling()) return

        // Resolve the table affected by this positioning and reschedule its reload.
        val targetLayoutInfo =
            findTargetLayoutInfo(
                layoutInfo = layoutInfo,
                childrenSemanticsIds = childrenSemanticsIds,
            )

        recomposedTablesTimestamps = getRecentlyMeasuredTables()

        val recomposedLayout = targetLayoutInfo?.getRecomposedLayout()

        val uiView = recomposedLayout?.let { layout ->
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView(layout)
        }

        if (targetLayoutInfo != null && recomposedLayout != null && uiView != null) {
            recomposedTablesTimestamps = getRecentlyMeasuredTables()

            recomposedTablesTimestamps.clear()

            trackTableChange(recomposedLayout, recomposedLayout.semanticsId, targetLayoutInfo.semanticsId)
        }
    }

    private fun findTargetLayoutInfo(
        layoutInfo: LayoutInfo,
        childrenSemanticsIds: List<Int>,
    ): LayoutInfo? {
        return if (tableIds.keys.contains(layoutInfo.semanticsId)) {
            layoutInfo
        } else {
            // Falls back to the first child whose id is a tracked table.
            childrenSemanticsIds.firstOrNull { tableIds.containsKey(it) }?.let { tableIds[it] }
        }
    }

    private fun LayoutInfo.getRecomposedLayout(): LayoutInfo? {
        return if (recomposedTablesTimestamps.keys.contains(semanticsId)) {
            // Returns the parent of the first node, this one or an ancestor, that has a recent
            // recomposition record, not that node itself; null when no such node exists.
            parentInfo
        } else {
            // Move up the tree to find the first recomposed table
            parentInfo?.getRecomposedLayout()
        }
    }

    private fun getRecentlyMeasuredTables(): MutableMap<Int, Long> {
        val currentTimestamp = System.currentTimeMillis()
        // Keeps only entries strictly younger than RECENT_MEASUREMENT_MILLIS: recorded at 1000 ms,
        // kept at 1099 ms, dropped at 1100 ms.
        return recomposedTablesTimestamps.filter { entry ->
            currentTimestamp - entry.value < RECENT_MEASUREMENT_MILLIS
        }.toMutableMap()
    }

    private fun trackTableChange(
        listLayoutInfo: LayoutInfo,
        listSemanticId: Int,
        cancelSemanticId: Int? = null,
    ) {
        // Cancels the pending report for this table, or for cancelSemanticId when given, before
        // scheduling a new one, so repeated changes within the delay produce a single reload
        // event.
        pendingTableReloadJobs[cancelSemanticId ?: listSemanticId]?.cancel()
        pendingTableReloadJobs[listSemanticId]?.cancel()
        pendingTableReloadJobs[listSemanticId] =
            launchWithDelay(TABLE_RELOAD_EVENT_DELAY_MILLIS) {
                // After this event is committed, we no longer need to keep track of its job
                // behind the scenes.
                pendingTableReloadJobs.remove(listSemanticId)
                InstrumentorComposeApi.composeViewHolder?.toUIComposeView(listLayoutInfo)?.let { uiView ->
                    TrackingManager.trackingApi.trackTableReload(uiView)
                }
            }
    }

    private companion object {
        // Maximum age of a table recomposition for it to count as part of the current change.
        const val RECENT_MEASUREMENT_MILLIS = 100L

        // Delay before a table reload is reported, so that recomposition and measurement
        // can be processed first.
        const val TABLE_RELOAD_EVENT_DELAY_MILLIS = 850L
    }
}
