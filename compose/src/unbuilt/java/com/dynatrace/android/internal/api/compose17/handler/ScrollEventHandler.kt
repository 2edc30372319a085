/*
 * Turns Compose scroll callbacks into debounced session-replay scroll events. onPostScroll raises
 * a scrolling flag; while it holds, each valid layout change is matched to a DTScrollModifier on
 * its parent or itself, a child is recorded on the modifier's reference node, and a delayed job
 * for that scrollable is restarted. When the job finishes undisturbed, the recorded child's parent
 * is resolved to a view and reported. onDetach drops a scrollable's record and job.
 */
package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.DTScrollModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job

internal class ScrollEventHandler : CoroutineHandler() {
    private companion object {
        @Deprecated("scrolling handled by logic that monitors if there are layout updates occurring")
        const val SCROLL_EVENT_DELAY_MILLIS = 50L
    }

    /**
     * Pending timeout jobs keyed by the scrollable's semanticsId; each child layout change
     * replaces that scrollable's job, so only the last change in a burst reports a scroll.
     */
    private val scrollableJobs = HashMap<Int, Job>()
    private var scrollingJob: Job? = null
    private var screenHasScrollable = false
    /**
     * Set by onPostScroll and reset only by a job that survives SCROLL_EVENT_DELAY_MILLIS (50 ms)
     * with no further onPostScroll.
     */
    private var isScrolling = false

    val scrollStatusProvider = object : ScrollStatusProvider {
        override fun isScrolling(): Boolean {
            return this@ScrollEventHandler.isScrolling
        }
    }

    fun onLayoutChange(layoutInfo: LayoutInfo) {
        if (screenHasScrollable && isScrolling) {
            if (layoutInfo.isValid()) {
                processLayoutChange(layoutInfo)
            }
        }
    }

    private fun findScrollModifier(info: LayoutInfo): DTScrollModifier? {
        return try {
            // When no modifier matches, the non-null cast of null throws, and the catch turns that
            // into a null result.
            info.modifierInfo.firstOrNull { it.modifier is DTScrollModifier }?.modifier as DTScrollModifier
        } catch (e: Exception) {
            null
        }
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        val parentLayoutInfo = layoutInfo.parentInfo ?: return
        // Either way the parent is treated as the scrollable, so its semanticsId keys the job.
        val scrollModifier = findScrollModifier(parentLayoutInfo) ?: findScrollModifier(layoutInfo) ?: return
        onScrollableChildLayoutChange(parentLayoutInfo, scrollModifier, layoutInfo)
    }

    private fun onScrollableChildLayoutChange(scrollableLayout: LayoutInfo, scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        updateChild(scrollModifier, childLayout)
        scrollableJobs[scrollableLayout.semanticsId]?.cancel()
        scrollableJobs[scrollableLayout.semanticsId] = launchWithDelay {
            onScrollTimeout(scrollModifier)
        }
    }

    private fun updateChild(scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        val scrollableChildLayoutInfo = scrollModifier.referenceNode?.layoutInfo

        // A missing node is created and given this child; an existing child is kept until it is no
        // longer placed, then cleared so a later change records a new one.
        if (scrollModifier.referenceNode == null || scrollableChildLayoutInfo == null) {
            if (scrollModifier.referenceNode == null) {
                scrollModifier.create()
            }
            scrollModifier.referenceNode?.layoutInfo = childLayout
        } else if (!scrollableChildLayoutInfo.isPlaced) {
            scrollModifier.referenceNode?.layoutInfo = null
        }
    }

    private fun onScrollTimeout(scrollModifier: DTScrollModifier) {
        scrollModifier.referenceNode?.layoutInfo?.let { scrollableChild ->
            trackScrollEvent(scrollableChild)
            scrollModifier.referenceNode?.layoutInfo = scrollableChild
        }
    }

    private fun trackScrollEvent(scrollableLayout: LayoutInfo) {
        // The stored child's parent is the container that gets reported.
        val scrollable = scrollableLayout.parentInfo ?: return
        val view = InstrumentorComposeApi.composeViewHolder?.toUIComposeView(scrollable)
        if (view != null) {
            TrackingManager.trackingApi.trackScroll(view)
        }
    }

    fun onPostScroll() {
        screenHasScrollable = true
        isScrolling = true
        scrollingJob?.cancel()
        scrollingJob = launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) { isScrolling = false }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutInfoId = layoutInfo.semanticsId
        val scrollableModifier = findScrollModifier(layoutInfo)
        scrollableModifier?.referenceNode?.layoutInfo = null
        scrollableJobs[layoutInfoId]?.cancel()
        scrollableJobs.remove(layoutInfoId)
        // After the last tracked scrollable detaches, onLayoutChange ignores changes until
        // onPostScroll runs again.
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false
        }
    }
}
