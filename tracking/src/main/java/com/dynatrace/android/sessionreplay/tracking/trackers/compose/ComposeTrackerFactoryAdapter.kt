/*
 * Forwards each tracker request to a ComposeTrackerFactoryImpl built for the current observer, and
 * every getter returns null while no observer is set. Because updateObserver replaces the
 * delegate, trackers cached by the previous delegate are dropped and new ones are built for the
 * new observer.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler

internal class ComposeTrackerFactoryAdapter(
    private val screenshotHandler: ScreenshotHandler,
): ComposeTrackerFactory {

    /**
     * This is null until updateObserver is called, and becomes null again after removeObserver.
     */
    private var currentTrackerFactory: ComposeTrackerFactory? = null

    /**
     * A fresh delegate is created on every call, even when the observer is the same one.
     */
    fun updateObserver(trackingObserver: TrackingObserver) {
        currentTrackerFactory = ComposeTrackerFactoryImpl(trackingObserver, screenshotHandler)
    }

    fun removeObserver() {
        currentTrackerFactory = null
    }

    override fun getInputTracker(): InputTracker? {
        return currentTrackerFactory?.getInputTracker()
    }

    override fun getScrollTracker(): ScrollTracker? {
        return currentTrackerFactory?.getScrollTracker()
    }

    override fun getCompoundButtonTracker(): CompoundButtonTracker? {
        return currentTrackerFactory?.getCompoundButtonTracker()
    }

    override fun getTableReloadTracker(): TableReloadTracker? {
        return currentTrackerFactory?.getTableReloadTracker()
    }

    override fun getNavigationDrawerTracker(): NavigationDrawerTracker? {
        return currentTrackerFactory?.getNavigationDrawerTracker()
    }
}
