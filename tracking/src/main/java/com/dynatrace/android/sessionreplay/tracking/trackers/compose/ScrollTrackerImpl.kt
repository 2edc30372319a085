/*
 * Reports a scroll of a Compose view to a TrackingObserver once the screenshot handler delivers a
 * screenshot of that view.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.model.ScrollMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date

/** @internal */
internal class ScrollTrackerImpl(
    private val scrollObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
) : ScrollTracker {

    override fun trackScroll(uiComposeView: UIComposeView) {
        // Scroll offsets are always sent as ScrollMetadata(0, 0); only the view metadata and the
        // screenshot vary between events.
        screenshotHandler.takeScreenshot(uiComposeView) { screenshot ->
            scrollObserver.onScroll(
                Date(),
                uiComposeView.metadata,
                false,
                scrollMetadata = ScrollMetadata(0, 0),
                screenshot,
            )
        }
    }
}
