/*
 * Decides when a Compose screen is reported as a new display to the session replay tracking API.
 * Attaching a view stores a holder for its root once the view has a measured size, and sets up the
 * measure path. Navigation and back-stack pops report the holder from getLast() after a delay.
 * Full-screen, non-scrolling measure requests report after a shorter, debounced delay. All paths
 * share one RemeasureDisplayData and the last route, and a navigation event blocks measure-driven
 * reports until its delayed report has run.
 */
package com.dynatrace.android.internal.api.compose.handler

import android.util.Size
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.ui.layout.LayoutInfo
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import com.dynatrace.android.internal.api.compose.model.ComposeViewHolderWrapper
import com.dynatrace.android.internal.api.compose.util.getDeviceResolution
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.screenshot.getWindow
import kotlinx.coroutines.Job

class DisplayEventHandler(
    private val composeViewHolderWrapper: ComposeViewHolderWrapper
) : CoroutineHandler() {

    /**
     * Shared state for the navigation and measure paths; delayed blocks read and write this same
     * instance when they run.
     */
    private var remeasureDisplayData = RemeasureDisplayData()
    /**
     * Route of the last navigation or pop that was handled, so a repeated event for the same route
     * is dropped.
     */
    private var lastNavigatorRoute = ""

    fun onAttachedToWindow(view: View, layoutInfo: LayoutInfo) {
        view.afterMeasured {
            val rootView = view.rootView
            // Only a root whose class is named DecorView gets a holder, so other roots leave
            // getLast() unchanged.
            if (rootView.javaClass.simpleName == "DecorView") { // TODO simple fallback OR find another solution
                composeViewHolderWrapper.attachComposeViewHolder(
                    view = rootView,
                    window = view.getWindow(),
                    layoutInfo = layoutInfo
                )
            }
            remeasureDisplayData.apply {
                allowRemeasureDisplays = true
                // For a 1080x2400 resolution, the threshold becomes Size(1080, 2160), since 2400 *
                // 0.9 = 2160 after truncation.
                sizeThreshold = view.context.getDeviceResolution().run {
                    Size(width, (height * MEASURE_HEIGHT_MULTIPLIER).toInt())
                }
                // The hash code stands for this view's identity; the measure path compares it with
                // the value copied into lastKnownAndroidComposeView.
                currentAndroidComposeView = view.hashCode()
            }
        }
    }

    fun onDetachedFromWindow(view: View) {
        composeViewHolderWrapper.detachComposeViewHolder(view.rootView)
    }

    fun onNavControllerNavigate(navDestination: NavDestination) {
        navDestination.route?.let { route ->
            if (lastNavigatorRoute == route) return // same navigation event
            // Blocks measure-driven reports until the delayed block below re-enables them, which
            // happens only if getLast() returns a holder.
            remeasureDisplayData.allowRemeasureDisplays = false //consume remeasure trigger
            lastNavigatorRoute = route
            launchWithDelay(NAVIGATION_DELAY) {
                composeViewHolderWrapper.getLast()?.let { composeViewHolder ->
                    TrackingManager.trackingApi.trackComposeDisplay(
                        rootView = composeViewHolder.view,
                        window = composeViewHolder.window
                    )
                    remeasureDisplayData.apply {
                        allowRemeasureDisplays = true
                        lastKnownAndroidComposeView = currentAndroidComposeView
                    }
                }
            }
        }
    }

    fun onNavControllerPopBackStack(navBackStackEntry: NavBackStackEntry) {
        // Uses the start destination route of the popped entry's parent graph, not the entry's own
        // route.
        navBackStackEntry.destination.parent?.startDestinationRoute?.let { route ->
            if (lastNavigatorRoute == route) return // top navigation destination
            remeasureDisplayData.allowRemeasureDisplays = false //consume remeasure trigger
            lastNavigatorRoute = route
            launchWithDelay(NAVIGATION_DELAY) {
                composeViewHolderWrapper.getLast()?.let { composeViewHolder ->
                    TrackingManager.trackingApi.trackComposeDisplay(
                        rootView = composeViewHolder.view,
                        window = composeViewHolder.window
                    )
                    remeasureDisplayData.apply {
                        allowRemeasureDisplays = true
                        lastKnownAndroidComposeView = currentAndroidComposeView
                    }
                }
            }
        }
    }

    fun onRequestMeasure(layoutInfo: LayoutInfo, isLayoutScrollable: Boolean, isScrolling: Boolean) {
        // Scrolling, or a scrollable layout, is not a full-screen display change, so no report is
        // scheduled.
        if (isScrolling || isLayoutScrollable) return
        remeasureDisplayData.apply {
            if (!allowRemeasureDisplays) return
            // if both display width and height are matching screen dimensions
            if (layoutInfo.width == sizeThreshold.width && layoutInfo.height >= sizeThreshold.height) {
                // Cancelling the pending job debounces a burst of requests, so only the last one
                // within MEASURE_DELAY can report.
                measuringJob?.cancel()
                measuringJob =
                    launchWithDelay(MEASURE_DELAY) {
                        if (allowRemeasureDisplays && currentAndroidComposeView == lastKnownAndroidComposeView) {
                            composeViewHolderWrapper.getLast()?.let { composeViewHolder ->
                                TrackingManager.trackingApi.trackComposeDisplay(
                                    rootView = composeViewHolder.view,
                                    window = composeViewHolder.window
                                )
                            }
                        }
                        lastKnownAndroidComposeView = currentAndroidComposeView
                    }
            }
        }
    }

    // Runs the block once, on the first global layout where the view has a non-zero measured size
    private inline fun View.afterMeasured(crossinline block: View.() -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    // Removing the listener before running the block keeps it to a single run.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    block()
                }
            }
        })
    }

    /**
     * Holds the on/off switch, the size a layout must reach, the current and last-reported view
     * hash codes, and the pending measure job.
     */
    internal class RemeasureDisplayData(
        var allowRemeasureDisplays: Boolean = false,
        var sizeThreshold: Size = Size(0, 0),
        var currentAndroidComposeView: Int = 0,
        var lastKnownAndroidComposeView: Int = 0,
        var measuringJob: Job? = null
    )

    private companion object {
        private const val NAVIGATION_DELAY = 850L
        private const val MEASURE_DELAY = 200L
        /**
         * A layout must be at least 90% of the device height to count as full-screen.
         */
        private const val MEASURE_HEIGHT_MULTIPLIER = 0.9
    }
}
