/*
 * Reports a reload of a Compose list or table to a TrackingObserver, sent from the screenshot
 * handler's callback.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date

/** @internal */
internal class TableReloadTrackerImpl(
    private val tableReloadObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
) : TableReloadTracker {
    override fun trackTableReload(uiComposeView: UIComposeView) {
        // The screenshot may be null, and it is passed on to the observer unchanged.
        screenshotHandler.takeScreenshot(uiComposeView) { screenshot: Bitmap? ->
            tableReloadObserver.onTableReload(
                Date(),
                uiComposeView.metadata,
                false,
                screenshot,
            )
        }
    }
}
