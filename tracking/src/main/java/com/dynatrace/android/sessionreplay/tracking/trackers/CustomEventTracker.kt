/*
 * Reports user-named custom events to the tracking observer. The screenshot covers the whole
 * current screen, one given view, or a rectangular area of the current screen. Each path reads
 * element metadata first. If metadata is present, it requests the screenshot and calls onCustom
 * from the completion callback, with maskInfo false and the name wrapped in CustomMetadata.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.graphics.Rect
import android.view.View
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.CustomMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date

internal class CustomEventTracker(
    private val trackingObserver: TrackingObserver,
    private val uiState: UIState,
    private val screenshotHandler: ScreenshotHandler,
) {
    fun trackCustomFull(name: String) {
        val fullUIView = uiState.currentView
        if (fullUIView != null) {
            trackView(name, fullUIView)
        } else {
            logNoActivityFound()
        }
    }

    fun trackCustomPartial(name: String, view: View) {
        // Wraps any view directly, so this path does not depend on uiState having a current view.
        trackView(name, UIView(view))
    }

    private fun trackView(name: String, uiView: UIView) {
        val metadata = uiView.metadata
        // Missing metadata drops the event silently here, while trackCustomArea logs an error in
        // the same case.
        metadata ?: return
        // The timestamp is created when the screenshot callback runs, not when tracking was
        // requested.
        screenshotHandler.takeScreenshot(uiView) {
            trackingObserver.onCustom(
                Date(),
                metadata,
                false,
                CustomMetadata(customName = name),
                it
            )
        }
    }

    fun trackCustomArea(name: String, area: Rect) {
        val fullUIView = uiState.currentView

        if (fullUIView != null) {
            val metadata = fullUIView.metadata

            // Missing metadata is reported with the same "no activity found" message as a missing
            // current view.
            if (metadata == null) {
                logNoActivityFound()
                return
            }

            // The area rectangle is passed unchanged to the screenshot handler, and only that
            // region is captured for the event.
            screenshotHandler.takeAreaScreenshot(fullUIView, area) {
                trackingObserver.onCustom(
                    Date(),
                    metadata,
                    false,
                    CustomMetadata(customName = name),
                    it
                )
            }
        } else {
            logNoActivityFound()
        }
    }

    private fun logNoActivityFound() {
        DTLogger.error("Error trying to track a custom event -> no activity found")
    }
}
