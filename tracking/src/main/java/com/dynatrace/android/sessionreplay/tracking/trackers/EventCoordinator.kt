package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.model.UIContainer
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.trackers.compose.ComposeTrackerFactory

/**
 * Routes non-display interaction events (scroll, table reload) and display events,
 * dispatching to the appropriate tracker. Scroll and table reload events are dropped
 * while a navigation transition is in progress.
 *
 * Display dispatching is triggered via [requestDisplayEvent], which forwards to [DisplayViewTracker].
 */
internal class EventCoordinator(
    private val navigationCoordinator: NavigationCoordinator,
    private val trackerFactory: TrackerFactory,
    private val composeTrackerFactory: ComposeTrackerFactory,
) {

    /**
     * Dropped while a navigation transition is active. Only UIView trackers receive the deltas,
     * and a tracker the factory leaves null drops the event silently.
     */
    fun requestScrollEvent(uiContainer: UIContainer, deltaX: Int = 0, deltaY: Int = 0) {
        if (navigationCoordinator.isNavigationTransitioning()) return
        when (uiContainer) {
            is UIView -> trackerFactory.getScrollTracker()?.trackScroll(uiContainer, deltaX, deltaY)
            is UIComposeView -> composeTrackerFactory.getScrollTracker()?.trackScroll(uiContainer)
        }
    }

    /**
     * Gated like scroll, so a reload during fragment navigation or a navigation display pipeline
     * is never tracked.
     */
    fun requestTableReloadEvent(uiContainer: UIContainer) {
        if (navigationCoordinator.isNavigationTransitioning()) return
        when (uiContainer) {
            is UIView -> trackerFactory.getTableReloadTracker()?.trackTableReload(uiContainer)
            is UIComposeView -> composeTrackerFactory.getTableReloadTracker()?.trackTableReload(uiContainer)
        }
    }

    /**
     * Not gated on transitions. Display events always reach the tracker when one exists.
     */
    fun requestDisplayEvent(isNavigation: Boolean = false) {
        trackerFactory.getDisplayViewTracker()?.trackDisplayView(isNavigation)
    }
}
