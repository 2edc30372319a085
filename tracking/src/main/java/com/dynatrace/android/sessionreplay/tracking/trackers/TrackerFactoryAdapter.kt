/*
 * Stands in for a TrackerFactory whose tracking observer can be swapped or removed at runtime. The
 * four dependencies given at construction are kept. Each updateObserver call builds a fresh
 * TrackerFactoryImpl from them plus the new observer, and every property then forwards to that
 * instance. removeObserver drops it, after which every property returns null, so callers that hold
 * this adapter need no change when the observer changes.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.trackers.compose.ComposeTrackerFactory
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

internal class TrackerFactoryAdapter(
    private val uiState: UIState,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
    private val composeTrackerFactory: ComposeTrackerFactory
) : TrackerFactory {

    /**
     * Null until the first updateObserver call and again after removeObserver.
     */
    private var currentTrackerFactory: TrackerFactory? = null

    /**
     * Trackers obtained before this call stay tied to the previous observer; only later property
     * reads see the new factory's trackers.
     */
    fun updateObserver(trackingObserver: TrackingObserver) {
        currentTrackerFactory = TrackerFactoryImpl(
            trackingObserver = trackingObserver,
            uiState = uiState,
            screenshotHandler = screenshotHandler,
            maskingValidator = maskingValidator,
            composeTrackerFactory = composeTrackerFactory
        )
    }

    /**
     * Clearing the factory stops new lookups through this adapter, but trackers already handed out
     * keep working with their old observer.
     */
    fun removeObserver() {
        currentTrackerFactory = null
    }

    /**
     * Each getter reads the current factory on every access, so two reads can return different
     * trackers if the observer was updated in between.
     */
    override fun getFragmentTracker(): FragmentTracker? =
        currentTrackerFactory?.getFragmentTracker()

    override fun getWindowActionTracker(): WindowActionTracker? =
        currentTrackerFactory?.getWindowActionTracker()

    override fun getDisplayViewTracker(): DisplayViewTracker? =
        currentTrackerFactory?.getDisplayViewTracker()

    override fun getResolutionTracker(): ResolutionTracker? =
        currentTrackerFactory?.getResolutionTracker()

    override fun getInputTracker(): InputTracker? =
        currentTrackerFactory?.getInputTracker()

    override fun getLifecycleTracker(): LifecycleTracker? =
        currentTrackerFactory?.getLifecycleTracker()

    override fun getNavigationTracker(): NavigationTracker? =
        currentTrackerFactory?.getNavigationTracker()

    override fun getScrollTracker(): ScrollTracker? =
        currentTrackerFactory?.getScrollTracker()

    override fun getWebviewTracker(): WebviewTracker? =
        currentTrackerFactory?.getWebviewTracker()

    override fun getTableReloadTracker(): TableReloadTracker? =
        currentTrackerFactory?.getTableReloadTracker()

    override fun getKeyboardTracker(): KeyboardTracker? =
        currentTrackerFactory?.getKeyboardTracker()

    override fun getCompoundButtonTracker(): CompoundButtonTracker? =
        currentTrackerFactory?.getCompoundButtonTracker()

    override fun getNavigationDrawerTracker(): NavigationDrawerTracker? =
        currentTrackerFactory?.getNavigationDrawerTracker()

    override fun getCustomTracker(): CustomEventTracker? =
        currentTrackerFactory?.getCustomTracker()

    override fun getStartSessionTracker(): StartSessionEventTracker? =
        currentTrackerFactory?.getStartSessionTracker()

    override fun getDialogTracker(): DialogTracker? =
        currentTrackerFactory?.getDialogTracker()

    override fun getCrossPlatformTracker(): CrossPlatformTracker? =
        currentTrackerFactory?.getCrossPlatformTracker()

    override fun getNavigationCoordinator(): NavigationCoordinator? =
        currentTrackerFactory?.getNavigationCoordinator()

    override fun getEventCoordinator(): EventCoordinator? =
        currentTrackerFactory?.getEventCoordinator()

    override fun getDialogGestureTracker(): DialogGestureTracker? =
        currentTrackerFactory?.getDialogGestureTracker()

    override fun getPopupGestureTracker(): PopupGestureTracker? =
        currentTrackerFactory?.getPopupGestureTracker()
}
