/*
 * Watches Compose scroll callbacks and layout changes to report one scroll event per scrollable
 * container once it comes to rest. onPostScroll and onPostFling move a three-state status, which
 * scrollStatusProvider exposes to other handlers. While the status is not IDLE, onLayoutChange
 * finds the DTScrollModifier, remembers a child layout in its referenceNode and restarts a delayed
 * job for that scrollable. When the job fires, the event is tracked at once if the status is IDLE,
 * or deferred until the next onPostFling if an over-scroll is under way.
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

internal typealias ScrollEventAction = () -> Unit

internal class ScrollEventHandler : CoroutineHandler() {
    private val scrollableJobs: HashMap<Int, Job> = HashMap()
    // stores the list parent semantic IDs that have been processed
    private val parentIds: MutableList<Int> = mutableListOf()

    /**
     * Each onPostScroll cancels this job, so the status stays SCROLLING during a continuous scroll
     * and drops to IDLE 50 ms after the last call.
     */
    private var scrollingJob: Job? = null
    private var screenHasScrollable: Boolean = false
    private var scrollStatus: ScrollStatus = ScrollStatus.IDLE
    /**
     * onScrollTimeout sets this during an over-scroll, and onPostFling runs it once and then
     * resets it to a no-op.
     */
    private var overScrollFinishedAction: ScrollEventAction = {}

    val scrollStatusProvider: ScrollStatusProvider = object : ScrollStatusProvider {
        override fun isScrolling(): Boolean {
            return scrollStatus != ScrollStatus.IDLE
        }
    }

    // called when child layout has changed
    fun onLayoutChange(layoutInfo: LayoutInfo) {
        // Layout changes are ignored until the first onPostScroll and after the status returns to
        // IDLE. For example, once onPostFling sets IDLE, later item changes start no timer.
        if (!screenHasScrollable || scrollStatus == ScrollStatus.IDLE || !layoutInfo.isValid()) {
            return
        }

        processLayoutChange(layoutInfo)
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        layoutInfo.parentInfo?.let { parent ->
            var scrollModifier = try {
                parent.getModifierInfo().firstOrNull {
                    it.modifier is DTScrollModifier
                }?.modifier as? DTScrollModifier
            } catch (ignored: Exception) {
                null
            }

            // If the modifier is found only on the changed layout itself, the parent is still
            // passed below as the scrollable layout.
            if (scrollModifier == null) {
                scrollModifier = try {
                    layoutInfo.getModifierInfo().firstOrNull {
                        it.modifier is DTScrollModifier
                    }?.modifier as? DTScrollModifier
                } catch (ignored: Exception) {
                    null
                }

                if (scrollModifier == null) return
            }

            onScrollableChildLayoutChange(parent, scrollModifier, layoutInfo)
        }
    }

    private fun onScrollableChildLayoutChange(
        scrollableLayout: LayoutInfo,
        scrollModifier: DTScrollModifier,
        childLayout: LayoutInfo
    ) {
        updateChild(scrollModifier, childLayout)

        if (parentIds.contains(scrollableLayout.semanticsId)) return

        // The id stored is that of the scrollable's own parent, so an enclosing scrollable with
        // that id only updates its child until a timeout clears the list.
        scrollableLayout.parentInfo?.let {
            parentIds.add(it.semanticsId)
        }

        // Cancelling and relaunching debounces the timeout. The delayed block runs only after this
        // scrollable's layout changes stop, and it resets the bookkeeping of every scrollable.
        scrollableJobs[scrollableLayout.semanticsId]?.cancel()
        scrollableJobs[scrollableLayout.semanticsId] = launchWithDelay {
            scrollableJobs.clear()
            parentIds.clear()

            onScrollTimeout(scrollModifier)
        }
    }

    // stores last scrollable child node
    private fun updateChild(scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        // If the remembered child is no longer placed, it is cleared and this child is not stored
        // until the next change. If no child is remembered, the node is created when missing and
        // this child is stored.
        scrollModifier.referenceNode?.layoutInfo?.let {
            if (!it.isPlaced) {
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
        val child = scrollModifier.referenceNode?.layoutInfo ?: return

        scrollModifier.referenceNode?.layoutInfo = child

        // A timeout that fires while the status is still SCROLLING reports nothing.
        if (scrollStatus == ScrollStatus.IDLE) {
            trackScrollEvent(child)
        } else if (scrollStatus == ScrollStatus.OVER_SCROLLING) {
            overScrollFinishedAction = {
                launchWithDelay(OVERSCROLL_EFFECT_END_DELAY_MILLIS) { trackScrollEvent(child) }
            }
        }
    }

    private fun trackScrollEvent(layoutInfo: LayoutInfo) {
        layoutInfo.parentInfo?.let { targetLayout ->
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView(targetLayout)?.let {
                TrackingManager.trackingApi.trackScroll(it)
            }
        }
    }

    fun onPostScroll(available: Long) {
        screenHasScrollable = true

        scrollingJob?.cancel()
        // A non-zero available value marks over-scroll, which has no reset timer and lasts until
        // onPostFling.
        if (available != 0L) {
            scrollStatus = ScrollStatus.OVER_SCROLLING
        } else {
            scrollStatus = ScrollStatus.SCROLLING
            scrollingJob = launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) {
                scrollStatus = ScrollStatus.IDLE
            }
        }
    }

    fun onPostFling() {
        scrollStatus = ScrollStatus.IDLE
        overScrollFinishedAction()
        overScrollFinishedAction = {}
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutId = layoutInfo.semanticsId
        val scrollModifier: DTScrollModifier? = try {
            layoutInfo.getModifierInfo().firstOrNull {
                it.modifier is DTScrollModifier
            }?.modifier as? DTScrollModifier
        } catch (e: Exception) {
            null
        }

        // With the child cleared, a pending timeout for this modifier returns without tracking.
        scrollModifier?.referenceNode?.layoutInfo = null
        scrollableJobs[layoutId]?.let {
            it.cancel()
            scrollableJobs.remove(layoutId)
        }

        // Once no jobs remain, onLayoutChange ignores changes until the next onPostScroll.
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false
        }
    }

    private enum class ScrollStatus {
        IDLE, SCROLLING, OVER_SCROLLING
    }

    private companion object {
        const val SCROLL_EVENT_DELAY_MILLIS = 50L
        const val OVERSCROLL_EFFECT_END_DELAY_MILLIS = 300L
    }
}
