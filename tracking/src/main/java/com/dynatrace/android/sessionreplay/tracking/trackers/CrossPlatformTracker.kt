/*
 * Records a named generic event from a cross-platform layer, using either a screenshot supplied by
 * the caller or one captured from the current view. A supplied screenshot is paired with
 * uiState.currentView immediately. Otherwise a capture is requested, and under React Native that
 * capture waits until the container view settles, using PassiveDrawSyncHelper on the handler's
 * looper. Every successful path ends in trackEvent, which reports the event unmasked. A missing
 * view is logged as an error and the event is dropped.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date

internal class CrossPlatformTracker(
    private val trackingObserver: TrackingObserver,
    private val uiState: UIState,
    private val screenshotHandler: ScreenshotHandler,
    private val handler: Handler = Handler(Looper.getMainLooper())
) {

    /**
     * The helper shares the handler, so its settle checks run on the same looper, which is the
     * main looper by default.
     */
    private val drawSync = PassiveDrawSyncHelper(handler)

    fun trackCrossPlatformEvent(name: String, timestamp: Long?, screenshot: Bitmap?) {
        // The time is fixed here, when the call is made. For example, a React Native event keeps
        // this time even if the capture only completes after the settle wait of up to 500 ms.
        val eventTimestamp = timestamp ?: System.currentTimeMillis()
        val time = Date(eventTimestamp)

        if (screenshot != null) {
            val fullUIView = uiState.currentView
            if (fullUIView == null) {
                logNoActivityFound()
                return
            }

            trackEvent(name, time, screenshot, fullUIView)
        } else {
            captureFullScreenshot { uiView, fullScreenshot ->
                trackEvent(name, time, fullScreenshot, uiView)
            }
        }
    }

    private fun captureFullScreenshot(onComplete: (uiView: UIView, screenshot: Bitmap?) -> Unit) {
        val fullUIView = uiState.currentView
        // The container view is looked up only under React Native; on other paths it stays null
        // and is never used.
        val containerView = if (fullUIView != null && ReplayEventTriggerGate.isReactNative()) {
            fullUIView.containerView
        } else {
            null
        }

        when {
            // The branches run in order: a missing current view is checked first, then non-React
            // Native code captures immediately, and React Native without a container logs "view
            // has no container view".
            fullUIView == null -> logNoActivityFound()
            !ReplayEventTriggerGate.isReactNative() -> {
                screenshotHandler.takeScreenshot(fullUIView) {
                    onComplete(fullUIView, it)
                }
            }
            containerView == null -> logNoActivityFound(hasView = true)
            else -> {
                // React Native: wait until the container view has settled before capturing
                drawSync.waitStableView(
                    view = containerView,
                    SettleTimeWindow(
                        64,
                        100,
                        500
                    ),
                    {
                        containerView.isAttachedToWindow
                    }
                ) {
                    // The screenshot covers the full UIView; the container view is only used to
                    // judge when drawing has settled, and its liveness is taken to be whether it
                    // is still attached to a window.
                    screenshotHandler.takeScreenshot(fullUIView) {
                        onComplete(fullUIView, it)
                    }
                }
            }
        }
    }

    private fun trackEvent(eventName: String, time: Date, screenshot: Bitmap?, fullUIView: UIView) {
        val metadata = fullUIView.metadata
        // An event whose view has no metadata is dropped without any log.
        metadata ?: return

        trackingObserver.onGenericEvent(
            time,
            eventName,
            metadata,
            false,
            screenshot
        )
    }

    /**
     * hasView separates a missing container view from a missing current view in the error text.
     */
    private fun logNoActivityFound(hasView: Boolean = false) {
        val reason = if (hasView) "view has no container view" else "no activity found"
        DTLogger.error("Error trying to track a Cross-platform event -> $reason")
    }
}
