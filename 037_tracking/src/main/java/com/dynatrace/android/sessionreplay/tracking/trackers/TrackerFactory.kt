/*
 * Declares the trackers and coordinators the tracking layer hands out, each nullable so an
 * implementation can report that one is unavailable.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

internal interface TrackerFactory {

    /**
     * Callers must handle null for every member, because TrackerFactoryAdapter returns null for
     * all of them while no observer is set.
     */
    val fragmentTracker: FragmentTracker?

    val windowActionTracker: WindowActionTracker?

    val displayViewTracker: DisplayViewTracker?

    val resolutionTracker: ResolutionTracker?

    val inputTracker: InputTracker?

    val lifecycleTracker: LifecycleTracker?

    val navigationTracker: NavigationTracker?

    val scrollTracker: ScrollTracker?

    val webviewTracker: WebviewTracker?

    val tableReloadTracker: TableReloadTracker?

    val keyboardTracker: KeyboardTracker?

    val compoundButtonTracker: CompoundButtonTracker?

    val navigationDrawerTracker: NavigationDrawerTracker?

    val customTracker: CustomEventTracker?

    val startSessionTracker: StartSessionEventTracker?

    val dialogTracker: DialogTracker?

    val crossPlatformTracker: CrossPlatformTracker?

    val navigationCoordinator: NavigationCoordinator?

    val eventCoordinator: EventCoordinator?

    val secondaryWindowTracker: SecondaryWindowTracker?
}
