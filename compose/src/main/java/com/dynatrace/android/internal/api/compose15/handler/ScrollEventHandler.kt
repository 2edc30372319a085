/*
 * Reports a scroll to session replay tracking once the scrolled content stops changing layout.
 * onPostScroll and onPostFling set the shared flags, and onLayoutChange acts only while those
 * flags say a scroll is under way. It finds the DTScrollModifier on the changed node or its
 * parent, stores the child layout on it and restarts a delayed job keyed by the scrollable's
 * semanticsId. When the job fires, the stored child's parent is turned into a view and passed to
 * trackScroll, or this waits for onPostFling if an overscroll is active. onDetach cancels the
 * pending job of a removed node.
 */
package com.dynatrace.android.internal.api.compose15.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose15.model.DTScrollModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job

internal class ScrollEventHandler : CoroutineHandler() {

    /**
     * Pending timeout jobs keyed by the scrollable layout's semanticsId; once it is empty,
     * onDetach turns off screenHasScrollable.
     */
    private val scrollableJobs = HashMap<Int, Job>()
    /**
     * Cleared together with scrollableJobs whenever a timeout job fires.
     */
    private val parentIds = mutableListOf<Int>()
    private var scrollingJob: Job? = null
    private var screenHasScrollable = false
    private var isScrolling = false
    private var isOverScrolling = false
    /**
     * Set by onScrollTimeout during an overscroll, then run once and reset to a no-op by
     * onPostFling.
     */
    private var overScrollFinishedAction: () -> Unit = {}

    /**
     * Lets other code read isScrolling without being able to change it.
     */
    val scrollStatusProvider = object : ScrollStatusProvider {
        override fun isScrolling(): Boolean {
            return isScrolling
        }
    }

    fun onLayoutChange(layoutInfo: LayoutInfo) {
        if (screenHasScrollable && isScrolling && layoutInfo.isValid()) {
            processLayoutChange(layoutInfo)
        }
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        val parentLayout = layoutInfo.parentInfo ?: return
        // The parent's modifier is checked first, so if both the parent and the node carry one,
        // the parent's is used.
        val scrollModifier = parentLayout.getModifierInfo().find { it.modifier is DTScrollModifier }?.modifier as? DTScrollModifier
            ?: layoutInfo.getModifierInfo().find { it.modifier is DTScrollModifier }?.modifier as? DTScrollModifier
        if (scrollModifier != null) {
            onScrollableChildLayoutChange(parentLayout, scrollModifier, layoutInfo)
        }
    }

    private fun onScrollableChildLayoutChange(
        scrollableLayout: LayoutInfo,
        scrollModifier: DTScrollModifier,
        childLayout: LayoutInfo,
    ) {
        updateChild(scrollModifier, childLayout)
        if (!parentIds.contains(scrollableLayout.semanticsId)) {
            scrollableLayout.parentInfo?.let { parentIds.add(it.semanticsId) }
            scrollableJobs[scrollableLayout.semanticsId]?.cancel()
            // Restart the timeout; the scroll event is tracked once the layout stops changing
            scrollableJobs[scrollableLayout.semanticsId] = launchWithDelay {
                scrollableJobs.clear()
                parentIds.clear()
                onScrollTimeout(scrollModifier)
            }
        }
    }

    private fun updateChild(scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        // A stored layout that is still placed is kept, and an unplaced one is dropped. The run
        // branch stores this child only when nothing was stored, creating the reference node first
        // if needed.
        scrollModifier.referenceNode?.layoutInfo?.let { layoutInfo ->
            if (!layoutInfo.isPlaced) {
                scrollModifier.referenceNode?.layoutInfo = null
            }
        } ?: run {
            if (scrollModifier.referenceNode == null) {
                scrollModifier.create()
            }
            scrollModifier.referenceNode?.layoutInfo = childLayout
        }
    }

    private fun onScrollTimeout(scrollModifier: DTScrollModifier) {
        val childLayout = scrollModifier.referenceNode?.layoutInfo ?: return
        // While over-scrolling, tracking waits for the fling to end plus the overscroll effect.
        if (isOverScrolling) {
            overScrollFinishedAction = {
                launchWithDelay(OVERSCROLL_EFFECT_END_DELAY_MILLIS) { trackScrollEvent(childLayout) }
            }
        } else {
            trackScrollEvent(childLayout)
        }
        scrollModifier.referenceNode?.layoutInfo = childLayout
    }

    private fun trackScrollEvent(layoutInfo: LayoutInfo) {
        val parentLayout = layoutInfo.parentInfo ?: return
        val view = InstrumentorComposeApi.composeViewHolder?.toUIComposeView(parentLayout)
        if (view != null) {
            TrackingManager.trackingApi.trackScroll(view)
        }
    }

    /**
     * With zero leftover, isScrolling turns false 50 ms after the last call. A non-zero value
     * keeps it true until onPostFling.
     */
    fun onPostScroll(available: Long) {
        screenHasScrollable = true
        isScrolling = true
        scrollingJob?.cancel()
        // A non-zero leftover is an overscroll, which lasts until the fling ends.
        isOverScrolling = available != 0L
        if (isOverScrolling) return
        scrollingJob = launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) {
            isScrolling = false
        }
    }

    fun onPostFling() {
        isScrolling = false
        isOverScrolling = false
        // Runs the deferred tracking, which itself waits another 300 ms before reporting.
        overScrollFinishedAction()
        overScrollFinishedAction = {}
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutInfoId = layoutInfo.semanticsId
        val scrollModifier = layoutInfo.getModifierInfo().find { it.modifier is DTScrollModifier }?.modifier as? DTScrollModifier
        scrollModifier?.referenceNode?.layoutInfo = null
        scrollableJobs[layoutInfoId]?.let { job ->
            job.cancel()
            scrollableJobs.remove(layoutInfoId)
        }

        // With no pending scrollable left, onLayoutChange stays inactive until the next
        // onPostScroll.
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false
        }
    }

    private companion object {
        const val SCROLL_EVENT_DELAY_MILLIS = 50L
        const val OVERSCROLL_EFFECT_END_DELAY_MILLIS = 300L
    }
}
