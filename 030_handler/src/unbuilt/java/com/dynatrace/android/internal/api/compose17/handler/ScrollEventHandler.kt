package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.handler.CoroutineHandler
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.internal.api.compose.util.toUIComposeView
import com.dynatrace.android.internal.api.compose17.model.DTScrollModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job

/**
 * Reports one scroll event per scrollable after scrolling settles, based on the layout changes
 * seen while scrolling.
 */
internal class ScrollEventHandler : CoroutineHandler() {

    private val scrollableJobs = HashMap<Int, Job>()
    private val parentIds = mutableListOf<Int>()

    private var scrollingJob: Job? = null

    /**
     * Set to true if the applications screen had any scrollable component at least once.
     * The flag is only set to false once no scrollable component has a pending job after a detach.
     * It allows skipping the layout processing when no scrollable component is expected.
     */
    private var screenHasScrollable: Boolean = false

    /**
     * Is true as long as the application is scrolling.
     */
    private var isScrolling: Boolean = false

    val scrollStatusProvider = object : ScrollStatusProvider {
        override fun isScrolling(): Boolean {
            return isScrolling
        }
    }

    /**
     * The cheap flag checks run before the layout validity check.
     */
    fun onLayoutChange(layoutInfo: LayoutInfo) {
        // If we don't have any scrollable component on the current screen, we don't search any further
        if (!screenHasScrollable) {
            return
        }

        // If we are currently not scrolling we don't need to do anything
        if (!isScrolling) {
            return
        }

        // If this layout is invalid we don't need to do anything
        if (!layoutInfo.isValid) {
            return
        }

        processLayoutChange(layoutInfo)
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        // The scroll modifier is looked up on the parent of the changed layout first,
        // then on the changed layout itself
        val scrollableLayout = layoutInfo.parentInfo ?: return

        // The parent's modifier wins when both layouts carry one.
        val scrollModifier = scrollableLayout.getModifierOrNull<DTScrollModifier>()
            ?: layoutInfo.getModifierOrNull<DTScrollModifier>() ?: return

        onScrollableChildLayoutChange(scrollableLayout, scrollModifier, layoutInfo)
    }

    /**
     * Updates the tracked child of the scrollable and schedules the scroll event for it,
     * unless the scrollable is already known as a parent.
     */
    private fun onScrollableChildLayoutChange(scrollableLayout: LayoutInfo, scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        updateChild(scrollModifier, childLayout)

        if (parentIds.contains(scrollableLayout.semanticsId)) {
            return
        }

        // The id stored is that of the scrollable's own parent, so a scrollable nested directly
        // inside a tracked one is skipped until a timeout clears the list.
        scrollableLayout.parentInfo?.let { parentIds.add(it.semanticsId) }

        // Make sure we never have multiple onScrollTimeout's for the same scrollable component
        scrollableJobs[scrollableLayout.semanticsId]?.cancel()
        scrollableJobs[scrollableLayout.semanticsId] = launchWithDelay {
            // Both collections are reset together before the scroll event is reported
            scrollableJobs.clear()
            parentIds.clear()

            onScrollTimeout(scrollModifier)
        }
    }

    /**
     * The first child seen stays the reference while it is placed; it is only replaced after being
     * cleared here or in onDetach.
     */
    private fun updateChild(scrollModifier: DTScrollModifier, childLayout: LayoutInfo) {
        val referenceNodeLayout = scrollModifier.referenceNode?.layoutInfo

        if (referenceNodeLayout != null) {
            if (!referenceNodeLayout.isPlaced) {
                // we unset the layout info to avoid keeping a reference to a compose layout that is no longer placed
                scrollModifier.referenceNode?.layoutInfo = null
            }
        } else {

            // Create the reference node if not done yet
            if (scrollModifier.referenceNode == null) {
                scrollModifier.create()
            }

            // Since we already have the layoutInfo right here we set it directly
            scrollModifier.referenceNode?.layoutInfo = childLayout
        }
    }

    /**
     * Called when the delayed job scheduled for a scrollable component runs.
     */
    private fun onScrollTimeout(scrollModifier: DTScrollModifier) {
        // Nothing is reported if the reference layout was cleared by onDetach or because it was no
        // longer placed.
        val layoutInfo = scrollModifier.referenceNode?.layoutInfo ?: return



        trackScrollEvent(layoutInfo)

        scrollModifier.referenceNode?.layoutInfo = layoutInfo
    }

    private fun trackScrollEvent(layoutInfo: LayoutInfo) {
        // The event is reported for the parent of the tracked child, which is the scrollable
        // itself.
        val parent = layoutInfo.parentInfo ?: return

        val viewHolder = InstrumentorComposeApi.composeViewHolder ?: return

        val uiView = viewHolder.toUIComposeView(parent) ?: return

        val trackingApi = TrackingManager.getTrackingApi()

        trackingApi.trackScroll(uiView)
    }

    fun onPostScroll() {
        // This property will not be used until we have at least one Scrollable component
        screenHasScrollable = true
        isScrolling = true

        scrollingJob?.cancel()
        // Each scroll call restarts this timer, so isScrolling stays true until 50 ms pass with no
        // further call.
        scrollingJob = launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) {
            isScrolling = false
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutId = layoutInfo.semanticsId

        // If there is a scrollModifier attached to the layout we unset the LayoutInfo reference
        // to avoid memory leaks
        layoutInfo.getModifierOrNull<DTScrollModifier>()?.referenceNode?.layoutInfo = null

        // Cancel and remove the job associated with this scrollable component
        val job = scrollableJobs[layoutId]

        if (job != null) {
            job.cancel()
            scrollableJobs.remove(layoutId)
        }

        // The flag is kept while another scrollable still has a pending job, so that job's layout
        // changes are still processed.
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false
        }
    }

    private companion object {
        // Time without further scroll calls after which scrolling is considered finished.
        const val SCROLL_EVENT_DELAY_MILLIS = 50L
    }
}

// Returns the first modifier of type T attached to this layout, or null if there is none
private inline fun <reified T : Any> LayoutInfo.getModifierOrNull(): T? {
    return try {
        getModifierInfo().firstOrNull { it.modifier is T }?.modifier as T
    } catch (e: Exception) {
        null
    }
}
