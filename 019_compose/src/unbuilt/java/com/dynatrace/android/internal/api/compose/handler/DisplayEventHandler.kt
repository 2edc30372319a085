/*
 * Decides when a Compose screen is reported to the session replay tracking API as a displayed
 * screen. A navigation or back-stack pop to a new route turns off measure-based tracking. After a
 * delay, it tracks the latest view holder and turns that tracking back on. Measure requests on
 * non-scrolling layouts then schedule a debounced re-track that fires only while tracking is
 * allowed and the current compose view marker equals the last known one. Window attach registers a
 * global layout listener, and detach drops the holder for the view's root.
 */
package com.dynatrace.android.internal.api.compose.handler

import android.util.Size
import android.view.View
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlinx.coroutines.Job

class DisplayEventHandler(
    private val composeViewHolderWrapper: ComposeViewHolderWrapper
) : CoroutineHandler() {
    /**
     * Route of the last handled navigation; a repeated event for the same route returns early and
     * tracks nothing new.
     */
    private var lastNavigatorRoute: String = ""
    private var remeasureDisplayData: RemeasureDisplayData = RemeasureDisplayData()

    fun onAttachedToWindow(
        view: View,
        layoutInfo: LayoutInfo,
    ) {
        view.viewTreeObserver.addOnGlobalLayoutListener(
            AfterMeasuredListener(view, view, this, layoutInfo)
        )
    }

    fun onDetachedFromWindow(view: View) {
        val rootView = view.rootView
        composeViewHolderWrapper.detachComposeViewHolder(rootView)
    }

    fun onNavControllerNavigate(
        navDestination: NavDestination,
    ) {
        val newNavigatorRoute = navDestination.route ?: return
        if (lastNavigatorRoute == newNavigatorRoute) return
        // Measure-based tracking stays off until the delayed track below has run, so measure
        // passes during the transition return early in onRequestMeasure.
        remeasureDisplayData.allowRemeasureDisplays = false
        lastNavigatorRoute = newNavigatorRoute

        launchWithDelay(delay = NAVIGATION_DELAY) {
            // With no holder registered when the delay ends, nothing is tracked and measure-based
            // tracking stays off until a later navigation finds one.
            composeViewHolderWrapper.last?.let {
                TrackingManager.trackingApi.trackComposeDisplay(it.view, it.window)
                remeasureDisplayData.allowRemeasureDisplays = true
                remeasureDisplayData.lastKnownAndroidComposeView = remeasureDisplayData.currentAndroidComposeView
            }
        }
    }

    fun onNavControllerPopBackStack(
        navBackStackEntry: NavBackStackEntry,
    ) {
        // A pop is keyed on the start route of the popped entry's parent graph; an entry with no
        // parent or no start route is ignored.
        val newNavigatorRoute = navBackStackEntry.destination.parent?.startDestinationRoute ?: return
        if (lastNavigatorRoute == newNavigatorRoute) return
        remeasureDisplayData.allowRemeasureDisplays = false
        lastNavigatorRoute = newNavigatorRoute

        launchWithDelay(delay = NAVIGATION_DELAY) {
            composeViewHolderWrapper.last?.let {
                TrackingManager.trackingApi.trackComposeDisplay(it.view, it.window)
                remeasureDisplayData.allowRemeasureDisplays = true
                remeasureDisplayData.lastKnownAndroidComposeView = remeasureDisplayData.currentAndroidComposeView
            }
        }
    }

    fun onRequestMeasure(
        layoutInfo: LayoutInfo,
        isLayoutScrollable: Boolean,
        isScrolling: Boolean,
    ) {
        if (isScrolling || isLayoutScrollable) return
        with(remeasureDisplayData) {
            if (!allowRemeasureDisplays) return

            // Only a layout spanning the full threshold size triggers a delayed re-track
            val isTargetWidth = layoutInfo.width == sizeThreshold.width
            val isTargetHeight = layoutInfo.height >= sizeThreshold.height
            if (isTargetWidth && isTargetHeight) {
                // Cancelling the pending job debounces bursts: three measures 50 ms apart give one
                // track 200 ms after the last.
                measuringJob?.cancel()
                measuringJob = launchWithDelay(MEASURE_DELAY) {
                    if (allowRemeasureDisplays &&
                        currentAndroidComposeView == lastKnownAndroidComposeView) {
                        composeViewHolderWrapper.last?.let {
                            TrackingManager.trackingApi.trackComposeDisplay(it.view, it.window)
                        }
                    }
                    // Set even when nothing was tracked, so the next delayed check compares
                    // against the latest marker.
                    lastKnownAndroidComposeView = currentAndroidComposeView
                }
            }
        }
    }

    private class RemeasureDisplayData(
        var allowRemeasureDisplays: Boolean = false,
        var sizeThreshold: Size = Size(0, 0),
        var currentAndroidComposeView: Int = 0,
        var lastKnownAndroidComposeView: Int = 0,
        var measuringJob: Job? = null
    )

    private companion object {
        const val NAVIGATION_DELAY = 850L
        const val MEASURE_DELAY = 200L
        const val MEASURE_HEIGHT_MULTIPLIER = 0.9
    }
}
