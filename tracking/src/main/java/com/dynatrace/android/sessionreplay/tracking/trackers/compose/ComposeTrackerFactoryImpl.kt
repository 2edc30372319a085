/*
 * Creates each Compose tracker lazily on its first request and caches it. Repeated calls therefore
 * return the same instance, bound to this factory's observer and screenshot handler. A new factory
 * starts with empty caches, so its trackers are separate instances.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler

internal class ComposeTrackerFactoryImpl(
    private val trackingObserver: TrackingObserver,
    private val screenshotHandler: ScreenshotHandler,
): ComposeTrackerFactory {

    /**
     * Each field stays null until its getter is first called, and then holds that tracker for as
     * long as the factory exists.
     */
    private var cachedInputTracker: InputTracker? = null
    private var cachedScrollTracker: ScrollTracker? = null
    private var cachedTableReloadTracker: TableReloadTracker? = null
    private var cachedCompoundButtonTracker: CompoundButtonTracker? = null
    private var cachedNavigationDrawerTracker: NavigationDrawerTracker? = null

    override fun getInputTracker(): InputTracker {
        // On the first call the new tracker is stored. Later calls find it in the cache, so
        // reassigning it changes nothing.
        val inputTracker = cachedInputTracker ?: InputTrackerImpl(trackingObserver, screenshotHandler)
        cachedInputTracker = inputTracker
        return inputTracker
    }

    override fun getScrollTracker(): ScrollTracker {
        val scrollTracker = cachedScrollTracker ?: ScrollTrackerImpl(trackingObserver, screenshotHandler)
        cachedScrollTracker = scrollTracker
        return scrollTracker
    }

    override fun getCompoundButtonTracker(): CompoundButtonTracker {
        val compoundButtonTracker = cachedCompoundButtonTracker ?: CompoundButtonTrackerImpl(trackingObserver, screenshotHandler)
        cachedCompoundButtonTracker = compoundButtonTracker
        return compoundButtonTracker
    }

    override fun getTableReloadTracker(): TableReloadTracker {
        val loadTableTracker = cachedTableReloadTracker ?: TableReloadTrackerImpl(trackingObserver, screenshotHandler)
        cachedTableReloadTracker = loadTableTracker
        return loadTableTracker
    }

    /**
     * Like the other getters, this never actually returns null, although its declared type allows
     * it.
     */
    override fun getNavigationDrawerTracker(): NavigationDrawerTracker? {
        val navigationDrawerTracker = cachedNavigationDrawerTracker ?: NavigationDrawerTrackerImpl(trackingObserver, screenshotHandler)
        cachedNavigationDrawerTracker = navigationDrawerTracker
        return navigationDrawerTracker
    }
}
