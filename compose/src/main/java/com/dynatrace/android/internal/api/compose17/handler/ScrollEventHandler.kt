/*
 * Decides when scrolling of a Compose scrollable has settled and reports one scroll event for it.
 * onPostScroll and onPostFling drive scrollStatus. A zero argument marks scrolling that falls back
 * to idle 50 ms after the last call, while a non-zero one marks over-scrolling that lasts until a
 * fling ends. While status is not idle, layout changes find the DTScrollModifier, remember a
 * reference child layout and schedule a delayed timeout keyed by the scrollable's semanticsId.
 * When the timeout fires, the scroll is tracked at once if idle, or after the fling if
 * over-scrolling. onDetach cancels pending timeouts and drops the reference.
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
    private val scrollableJobs = HashMap<Int, Job>()
    private val parentIds = mutableListOf<Int>()
    private var scrollingJob: Job? = null // Job to reset scrolling state to idle
    /**
     * Set by every onPostScroll. onDetach resets it only once no timeout job remains.
     */
    private var screenHasScrollable = false
    private var scrollStatus = ScrollStatus.IDLE
    /**
     * Set when a timeout fires during over-scroll. onPostFling runs it once and puts back the
     * no-op.
     */
    private var overScrollFinishedAction: () -> Unit = {}

    val scrollStatusProvider: ScrollStatusProvider =
        object : ScrollStatusProvider {
            override fun isScrolling(): Boolean = scrollStatus != ScrollStatus.IDLE
        }

    fun onLayoutChange(layoutInfo: LayoutInfo) {
        // Layout changes are ignored before any scroll callback, while idle, or for invalid
        // layouts, so layout changes that come with no scroll schedule nothing.
        if (!screenHasScrollable ||
            scrollStatus == ScrollStatus.IDLE ||
            !layoutInfo.isValid()
        ) {
            return
        }
        processLayoutChange(layoutInfo)
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        val parentLayoutInfo = layoutInfo.parentInfo ?: return

        // The parent is checked first, as the changed layout is usually content inside the
        // scrollable. Otherwise the layout itself may carry the modifier.
        val dtModifier =
            parentLayoutInfo.getScrollModifierOrNull()
                ?: layoutInfo.getScrollModifierOrNull()
                ?: return

        onScrollableChildLayoutChange(parentLayoutInfo, dtModifier, layoutInfo)
    }

    // Any failure while reading the modifiers is treated as "no scroll modifier"
    private fun LayoutInfo.getScrollModifierOrNull(): DTScrollModifier? =
        try {
            getModifierInfo().firstOrNull { it.modifier is DTScrollModifier }?.modifier as DTScrollModifier
        } catch (e: Exception) {
            null
        }

    private fun onScrollableChildLayoutChange(
        scrollableLayout: LayoutInfo,
        scrollModifier: DTScrollModifier,
        childLayout: LayoutInfo,
    ) {
        updateChild(scrollModifier, childLayout)

        if (!parentIds.contains(scrollableLayout.semanticsId)) { // check if layout changed
            scrollableLayout.parentInfo?.semanticsId?.let { parentIds.add(it) }
            // Whenever this branch runs, a still-pending timeout for the same scrollable is
            // replaced. The timeout then counts from the latest such change, and when it fires it
            // clears the jobs and parent ids of every scrollable.
            scrollableJobs[scrollableLayout.semanticsId]?.cancel() // delay tracking for scrolled layout
            scrollableJobs[scrollableLayout.semanticsId] =
                launchWithDelay {
                    scrollableJobs.clear()
                    parentIds.clear()
                    onScrollTimeout(scrollModifier)
                }
        }
    }

    private fun updateChild(
        scrollModifier: DTScrollModifier,
        childLayout: LayoutInfo,
    ) {
        // The first child seen is kept as the reference. If it is no longer placed it is dropped,
        // and the next layout change stores the child seen then.
        if (scrollModifier.referenceNode?.layoutInfo != null) {
            if (scrollModifier.referenceNode?.layoutInfo?.isPlaced == false) {
                scrollModifier.referenceNode?.layoutInfo = null
            }
        } else {
            // Without a reference node, create() is called first. The child is stored only if
            // referenceNode is set after that.
            if (scrollModifier.referenceNode == null) {
                scrollModifier.create()
            }
            scrollModifier.referenceNode?.layoutInfo = childLayout
        }
    }

    private fun onScrollTimeout(scrollModifier: DTScrollModifier) {
        scrollModifier.referenceNode?.layoutInfo?.let { childLayoutInfo ->
            scrollModifier.referenceNode?.layoutInfo = childLayoutInfo

            // A timeout that fires while SCROLLING tracks nothing. During OVER_SCROLLING, tracking
            // waits for onPostFling and then a further 300 ms.
            if (scrollStatus == ScrollStatus.IDLE) {
                trackScrollEvent(childLayoutInfo)
            } else if (scrollStatus == ScrollStatus.OVER_SCROLLING) {
                overScrollFinishedAction = {
                    this.launchWithDelay(
                        OVERSCROLL_EFFECT_END_DELAY_MILLIS,
                    ) { trackScrollEvent(childLayoutInfo) }
                }
            }
        }
    }

    private fun trackScrollEvent(childLayout: LayoutInfo) {
        // The event is reported for the reference child's parent, and nothing is sent if no UI
        // view can be built from it.
        val parentLayoutInfo = childLayout.parentInfo ?: return
        InstrumentorComposeApi.composeViewHolder?.let { viewHolder ->
            val uiComposeView = viewHolder.toUIComposeView(parentLayoutInfo)
            if (uiComposeView != null) {
                TrackingManager.trackingApi.trackScroll(uiComposeView)
            }
        }
    }

    fun onPostScroll(available: Long) {
        screenHasScrollable = true
        scrollingJob?.cancel()
        // A zero value counts as a plain scroll and any other value as over-scroll. Each call
        // cancels the previous reset job, so status becomes IDLE only 50 ms after the last scroll
        // callback.
        if (available == 0L) { // Scroll
            scrollStatus = ScrollStatus.SCROLLING
            scrollingJob =
                launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) {
                    scrollStatus = ScrollStatus.IDLE
                }
        } else { // Overscroll
            scrollStatus = ScrollStatus.OVER_SCROLLING
        }
    }

    fun onPostFling() {
        // Any fling end makes the status idle and runs a deferred over-scroll tracking exactly
        // once.
        scrollStatus = ScrollStatus.IDLE
        overScrollFinishedAction()
        overScrollFinishedAction = {}
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutId = layoutInfo.semanticsId
        // Clearing the reference lets the next layout change of a scrollable with this modifier
        // store a new child.
        layoutInfo.getScrollModifierOrNull()?.let { modifier ->
            modifier.referenceNode?.let { node ->
                node.layoutInfo = null
            }
        }

        scrollableJobs[layoutId]?.let {
            it.cancel()
            scrollableJobs.remove(layoutId)
        }

        // If another scrollable still has a pending timeout, screenHasScrollable stays true.
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false
        }
    }

    private enum class ScrollStatus {
        IDLE,
        SCROLLING,
        OVER_SCROLLING,
    }

    private companion object {
        const val SCROLL_EVENT_DELAY_MILLIS = 50L
        const val OVERSCROLL_EFFECT_END_DELAY_MILLIS = 300L
    }
}
