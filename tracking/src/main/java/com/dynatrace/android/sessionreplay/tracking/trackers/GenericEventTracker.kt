/*
 * Records a named generic event with the current screen's view metadata and, optionally, a
 * screenshot, then hands it to the tracking observer. trackGenericEvent first resolves a UIView
 * through getActivityUIView, which prefers the view held in UIState and otherwise builds one from
 * the running activity's window. trackEvent then adds the current time and forwards the event.
 * When a screenshot is requested, forwarding happens inside the ScreenshotHandler callback.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.graphics.Bitmap

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.extensions.metadata
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.utils.getRunningActivityByReflection

import java.util.Date

internal class GenericEventTracker(
    private val trackingObserver: TrackingObserver,
    private val uiState: UIState,
    private val screenshotHandler: ScreenshotHandler,
) {

    public fun trackGenericEvent(
        name: String,
        withScreenshot: Boolean = false,
    ) {
        // The event is dropped without tracking when neither a view nor its metadata is available.
        val activityUIView = getActivityUIView() ?: return
        // Metadata is read before any screenshot is requested, so it describes the view as it was
        // when this method was called.
        val viewMetadata = activityUIView.view?.metadata ?: return

        if (withScreenshot) {
            // The event is sent only from the screenshot callback, so its timestamp reflects when
            // the screenshot finished.
            screenshotHandler.takeScreenshot(activityUIView) {
                trackEvent(name, viewMetadata, it)
            }
        } else {
            trackEvent(name, viewMetadata, null)
        }
    }

    private fun getActivityUIView(): UIView? {
        // Falls back to the running activity's decor view when lifecycle callbacks supplied no
        // view.
        return if (uiState.currentView?.view == null) {
            DTLogger.warning("Generic Event: No activity provided by ActivityLifecycleCallbacks")
            // This branch also runs when UIState holds a UIView whose view is null, and the
            // warning is logged on every such call.
            val activity = getRunningActivityByReflection()

            if (activity != null) {
                UIView(activity.window.decorView, window = activity.window)
            } else {
                DTLogger.error("Generic Event: Unable to get activity by reflection")
                null
            }
        } else {
            uiState.currentView
        }
    }

    private fun trackEvent(
        name: String,
        viewMetadata: ViewMetadata,
        screenshot: Bitmap?,
    ) {
        // The date is created at dispatch time, and the fixed false argument is passed for every
        // generic event.
        trackingObserver.onGenericEvent(
            Date(),
            name,
            viewMetadata,
            false,
            screenshot,
        )
    }
}
