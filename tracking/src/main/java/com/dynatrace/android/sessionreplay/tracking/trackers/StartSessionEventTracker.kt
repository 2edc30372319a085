/*
 * Sends the start-of-session event to the tracking observer, with a screenshot of the visible
 * screen when one can be found. The screen comes from the UI state's current view. When that holds
 * no view, it comes from an activity found by reflection, wrapped around its window's decor view.
 * If neither source works, the event still goes out, with a null bitmap.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.utils.getRunningActivityByReflection
import java.util.Date

internal class StartSessionEventTracker(
    private val trackingObserver: TrackingObserver,
    private val uiState: UIState,
    private val screenshotHandler: ScreenshotHandler
) {

    fun trackStartSessionEvent() {
        // The date is taken before the screenshot, so the event keeps the moment it was requested
        // rather than when the asynchronous capture finished.
        val eventDate = Date()
        val uiView = getActivityUIView()

        if (uiView == null) {
            trackingObserver.onStartSessionEvent(eventDate, null)
            return
        }

        // The bitmap is passed on even when it is null, so the event is never dropped here.
        screenshotHandler.takeScreenshot(uiView) { bitmap ->
            trackingObserver.onStartSessionEvent(eventDate, bitmap)
        }
    }

    /**
     * A UIState entry whose view is null counts the same as no entry and triggers the reflection
     * fallback.
     */
    private fun getActivityUIView() = if (uiState.currentView?.view == null) {
        DTLogger.warning("Start session Event: No activity provided by ActivityLifecycleCallbacks")

        val activityFromReflection = getRunningActivityByReflection()
        if (activityFromReflection != null) {
            UIView(
                activityFromReflection.window.decorView,
                activityFromReflection.window
            )
        } else {
            DTLogger.error("Start Session Event: Unable to get activity by reflection")
            null
        }
    } else {
        uiState.currentView
    }
}
