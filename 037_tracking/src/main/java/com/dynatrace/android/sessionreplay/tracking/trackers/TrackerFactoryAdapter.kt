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
    override val fragmentTracker: FragmentTracker?
        get() = currentTrackerFactory?.fragmentTracker

    override val windowActionTracker: WindowActionTracker?
        get() = currentTrackerFactory?.windowActionTracker

    override val displayViewTracker: DisplayViewTracker?
        get() = currentTrackerFactory?.displayViewTracker

    override val resolutionTracker: ResolutionTracker?
        get() = currentTrackerFactory?.resolutionTracker

    override val inputTracker: InputTracker?
        get() = currentTrackerFactory?.inputTracker

    override val lifecycleTracker: LifecycleTracker?
        get() = currentTrackerFactory?.lifecycleTracker

    override val navigationTracker: NavigationTracker?
        get() = currentTrackerFactory?.navigationTracker

    override val scrollTracker: ScrollTracker?
        get() = currentTrackerFactory?.scrollTracker

    override val webviewTracker: WebviewTracker?
        get() = currentTrackerFactory?.webviewTracker

    override val tableReloadTracker: TableReloadTracker?
        get() = currentTrackerFactory?.tableReloadTracker

    override val keyboardTracker: KeyboardTracker?
        get() = currentTrackerFactory?.keyboardTracker

    override val compoundButtonTracker: CompoundButtonTracker?
        get() = currentTrackerFactory?.compoundButtonTracker

    override val navigationDrawerTracker: NavigationDrawerTracker?
        get() = currentTrackerFactory?.navigationDrawerTracker

    override val customTracker: CustomEventTracker?
        get() = currentTrackerFactory?.customTracker

    override val startSessionTracker: StartSessionEventTracker?
        get() = currentTrackerFactory?.startSessionTracker

    override val dialogTracker: DialogTracker?
        get() = currentTrackerFactory?.dialogTracker

    override val crossPlatformTracker: CrossPlatformTracker?
        get() = currentTrackerFactory?.crossPlatformTracker

    override val navigationCoordinator: NavigationCoordinator?
        get() = currentTrackerFactory?.navigationCoordinator

    override val eventCoordinator: EventCoordinator?
        get() = currentTrackerFactory?.eventCoordinator

    override val secondaryWindowTracker: SecondaryWindowTracker?
        get() = currentTrackerFactory?.secondaryWindowTracker
}
