/*
 * Forwards navigation drawer open and close events for a Compose view to a TrackingObserver, each
 * paired with a screenshot. Both methods require the view to have a root view; the reported
 * metadata describes that root view, not the drawer itself.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.extensions.metadata
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import java.util.Date

/** @internal */
internal class NavigationDrawerTrackerImpl(
    private val navigationDrawerObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
) : NavigationDrawerTracker {

    override fun trackNavigationDrawerOpened(uiComposeView: UIComposeView) {
        // With no attached view there is no root view, and the event is dropped without a
        // screenshot. The root is looked up here rather than inside the callback, so the view is
        // resolved before the screenshot is taken.
        val rootView = uiComposeView.view?.rootView ?: return
        screenshotHandler.takeScreenshot(uiComposeView) { screenshot ->
            navigationDrawerObserver.onNavigationDrawerOpened(
                Date(),
                rootView.metadata,
                false,
                screenshot,
            )
        }
    }

    override fun trackNavigationDrawerClosed(uiComposeView: UIComposeView) {
        val rootView = uiComposeView.view?.rootView ?: return
        screenshotHandler.takeScreenshot(uiComposeView) { screenshot ->
            navigationDrawerObserver.onNavigationDrawerClosed(
                Date(),
                rootView.metadata,
                false,
                screenshot,
            )
        }
    }
}
