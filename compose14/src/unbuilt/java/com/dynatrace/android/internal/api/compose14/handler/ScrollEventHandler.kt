/*
 * Reports a session replay scroll event once scrolling in a Compose scrollable settles.
 * onPostScroll raises a debounced isScrolling flag, and while it holds, onLayoutChange finds the
 * DTScrollModifier on the changed node or its parent and records a reference child on it. A
 * delayed job per scrollable then clears the shared state and tracks the reference child's parent.
 * onDetach drops a modifier's reference and its pending job.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose14.model.DTScrollModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job
import java.util.HashMap

@Suppress("SpellCheckingInspection")
internal class ScrollEventHandler : CoroutineHandler() {

    /**
     * Pending timeout jobs keyed by the scrollable layout's semanticsId; once it empties after
     * detaches, screenHasScrollable is reset.
     */
    private val scrollableJobs = HashMap<Int, Job>()
    /**
     * SemanticsIds of the parents of scrollables that have launched a timeout; a scrollable whose
     * own id is listed here does not launch or restart its job.
     */
    private val parentIds = mutableListOf<Int>()
    private var scrollingJob: Job? = null
    private var screenHasScrollable = false
    private var isScrolling = false

    val scrollStatusProvider = object: ScrollStatusProvider {
        override fun isScrolling(): Boolean {
            return isScrolling
        }
    }

    fun onLayoutChange(layoutInfo: LayoutInfo) {
        // Layout changes are handled only while a post-scroll arrived within the last
        // SCROLL_EVENT_DELAY_MILLIS.
        if (screenHasScrollable && isScrolling && layoutInfo.isValid()) {
            processLayoutChange(layoutInfo)
        }
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        val parentInfo = layoutInfo.parentInfo ?: return
        // The parent is searched first, then the node itself; a failed cast becomes null and falls
        // through, and with no modifier found the change is ignored.
        val modifier = try {
            parentInfo.modifierInfo.firstOrNull() {
                it.modifier is DTScrollModifier
            }?.modifier as DTScrollModifier
        } catch (_: Exception) {
            null
        } ?: try {
            layoutInfo.modifierInfo.firstOrNull() {
                it.modifier is DTScrollModifier
            }?.modifier as DTScrollModifier
        } catch (_: Exception) {
            null
        } ?: return

        onScrollableChildLayoutChange(parentInfo, modifier, layoutInfo)
    }

    private fun onScrollableChildLayoutChange(
        scrollableLayout: LayoutInfo,
        scrollModifier: DTScrollModifier,
        childLayout: LayoutInfo
    ) {
        updateChild(scrollModifier, childLayout)
        // Example: a child changes under scrollable 7 whose parent is 3, so 3 is recorded and job
        // 7 is restarted, postponing its report on each change.
        if (!parentIds.contains(scrollableLayout.semanticsId)) {
            scrollableLayout.parentInfo?.semanticsId?.let { parentIds.add(it) }
            scrollableJobs[scrollableLayout.semanticsId]?.cancel()
            scrollableJobs[scrollableLayout.semanticsId] = launchWithDelay {
                // The first timeout to fire wipes the state for every scrollable, not just its
                // own.
                scrollableJobs.clear()
                parentIds.clear()
                onScrollTimeout(scrollModifier)
            }
        }
    }

    private fun updateChild(scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        // An existing placed reference is kept; an unplaced one is only cleared here, so a new
        // child is taken on the next change.
        scrollModifier.referenceNode?.layoutInfo?.let {
            // Drop a reference child that is no longer placed
            if (!it.isPlaced) {
                scrollModifier.referenceNode?.layoutInfo = null
            }
        } ?: run {
            // No reference child yet
            if (scrollModifier.referenceNode == null) {
                scrollModifier.create()
            }
            scrollModifier.referenceNode?.layoutInfo = childLayout
        }
    }

    private fun onScrollTimeout(scrollModifier: DTScrollModifier) {
        scrollModifier.referenceNode?.layoutInfo?.let {
            trackScrollEvent(it)
            scrollModifier.referenceNode?.layoutInfo = it
        }
    }

    private fun trackScrollEvent(layoutInfo: LayoutInfo) {
        // Nothing is tracked when there is no compose view holder or the parent cannot be
        // converted.
        layoutInfo.parentInfo?.let { parentInfo ->
            InstrumentorComposeApi.composeViewHolder?.let { viewHolder ->
                toUIComposeView(
                    viewHolder = viewHolder, layoutInfo = parentInfo
                )?.apply {
                    TrackingManager.trackingApi.trackScroll(this)
                }
            }
        }
    }

    fun onPostScroll() {
        this.screenHasScrollable = true
        this.isScrolling = true
        // Each post-scroll cancels the previous timer, so isScrolling stays true until 50 ms pass
        // without one.
        scrollingJob?.cancel()
        scrollingJob = launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) {
            isScrolling = false
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutId = layoutInfo.semanticsId
        val modifier = try {
            layoutInfo.modifierInfo.firstOrNull() {
                it.modifier is DTScrollModifier
            }?.modifier as DTScrollModifier
        } catch (_: Exception) {
            null
        }

        modifier?.apply {
            this.referenceNode?.layoutInfo = null
        }
        scrollableJobs[layoutId]?.apply {
            this.cancel()
            scrollableJobs.remove(layoutId)
        }
    
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false
        }
    }

    private companion object {
        /**
         * Delay after the last post-scroll before scrolling is considered finished.
         */
        const val SCROLL_EVENT_DELAY_MILLIS = 50L
    }
}
