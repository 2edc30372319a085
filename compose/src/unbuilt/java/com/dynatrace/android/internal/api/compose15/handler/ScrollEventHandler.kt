/*
 * Reports scroll events from Compose layout changes to session replay tracking. onPostScroll opens
 * a short scroll window. While that window is open, onLayoutChange finds the DTScrollModifier on
 * the changed node's parent or on the node itself. It keeps a reference child layout on that
 * modifier and restarts a timer for that scrollable. When the scrollable's layout stops changing
 * long enough for its timer to fire, one scroll is tracked. onDetach clears the reference and the
 * timer for a detached node.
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
     * Debounce timers keyed by the scrollable's semanticsId. Entries are removed only in onDetach,
     * so finished timers stay until their scrollable detaches.
     */
    private val scrollableJobs = HashMap<Int, Job>()
    private var scrollingJob: Job? = null

    private var screenHasScrollable = false
    private var isScrolling = false

    val scrollStatusProvider = object : ScrollStatusProvider {
        override fun isScrolling(): Boolean {
            return isScrolling
        }
    }

    fun onLayoutChange(layoutInfo: LayoutInfo) {
        // Layout changes are ignored unless a scroll was reported and its window has not yet
        // expired.
        if (!screenHasScrollable || !isScrolling) {
            return
        }

        if (layoutInfo.isValid()) {
            processLayoutChange(layoutInfo)
        } else {
            return
        }
    }

    private fun processLayoutChange(layoutInfo: LayoutInfo) {
        val scrollableLayoutInfo = layoutInfo.parentInfo ?: return
        // look for the scroll modifier on the parent first, then on the child itself
        val scrollModifier =
            try {
                // When no modifier matches, casting the null result throws, and the catch turns
                // that into null so the search falls through to the child.
                scrollableLayoutInfo.getModifierInfo()
                    .firstOrNull { it.modifier is DTScrollModifier }?.modifier as DTScrollModifier
            } catch (e: Exception) {
                null
            }
                ?: try {
                    layoutInfo.getModifierInfo()
                        .firstOrNull { it.modifier is DTScrollModifier }?.modifier as DTScrollModifier
                } catch (e: Exception) {
                    null
                }
                ?: return

        onScrollableChildLayoutChange(
            scrollableLayoutInfo,
            scrollModifier,
            layoutInfo,
        )
    }

    private fun onScrollableChildLayoutChange(
        scrollableInfo: LayoutInfo,
        modifierInfo: DTScrollModifier,
        childInfo: LayoutInfo,

        ) {
        updateChild(modifierInfo, childInfo)

        // Each new layout change cancels the scrollable's pending timer, so a burst of changes
        // yields a single tracked scroll after the last one.
        val job = scrollableJobs[scrollableInfo.semanticsId]

        job?.cancel()
        scrollableJobs[scrollableInfo.semanticsId] = launchWithDelay {
            onScrollTimeout(modifierInfo)
        }
    }

    private fun updateChild(
        scrollModifier: DTScrollModifier,
        childInfo: LayoutInfo,
    ) {
        val referenceLayoutInfo = scrollModifier.referenceNode?.layoutInfo
        // The first child seen stays the reference until it is no longer placed. Then the
        // reference is emptied, and the next change stores a new child.
        if (referenceLayoutInfo != null) {
            if (!referenceLayoutInfo.isPlaced) {
                // drop the reference once its layout is no longer placed
                scrollModifier.referenceNode?.layoutInfo = null
            }
        } else {
            if (scrollModifier.referenceNode == null) {
                scrollModifier.create()
            }
            scrollModifier.referenceNode?.layoutInfo = childInfo
        }
    }

    private fun onScrollTimeout(modifierInfo: DTScrollModifier) {
        val reference = modifierInfo.referenceNode ?: return
        val layoutInfo = reference.layoutInfo ?: return

        trackScrollEvent(layoutInfo)

        modifierInfo.referenceNode?.layoutInfo = layoutInfo
    }

    private fun trackScrollEvent(scrollableInfo: LayoutInfo) {
        // The reference is a child, so its parent is the scrollable container that gets reported.
        val parentInfo = scrollableInfo.parentInfo ?: return
        val view =
            InstrumentorComposeApi.composeViewHolder?.toUIComposeView(parentInfo) ?: return
        TrackingManager.trackingApi.trackScroll(view)
    }

    fun onPostScroll() {
        screenHasScrollable = true
        isScrolling = true

        scrollingJob?.cancel()
        // Each scroll callback pushes the end of the window to 50 ms after the latest scroll.
        scrollingJob = launchWithDelay(SCROLL_EVENT_DELAY_MILLIS) {
            isScrolling = false
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        val layoutId = layoutInfo.semanticsId
        val scrollModifier =
            try {
                layoutInfo.getModifierInfo()
                    .firstOrNull { it.modifier is DTScrollModifier }?.modifier as DTScrollModifier
            } catch (e: Exception) {
                null
            }
        scrollModifier?.referenceNode?.layoutInfo = null

        val job = scrollableJobs[layoutId]
        if (job != null) {
            job.cancel()
            scrollableJobs.remove(layoutId)
        }

        // An empty map means no tracked scrollable is left on the screen, so layout changes stop
        // being processed until the next scroll.
        if (scrollableJobs.isEmpty()) {
            screenHasScrollable = false // reset the filter
        }

    }

    private companion object {
        @Deprecated("Deprecated constant")
        const val SCROLL_EVENT_DELAY_MILLIS: Long = 50
    }
}
