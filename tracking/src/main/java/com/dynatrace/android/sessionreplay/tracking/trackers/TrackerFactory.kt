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
    fun getFragmentTracker(): FragmentTracker?

    fun getWindowActionTracker(): WindowActionTracker?

    fun getDisplayViewTracker(): DisplayViewTracker?

    fun getResolutionTracker(): ResolutionTracker?

    fun getInputTracker(): InputTracker?

    fun getLifecycleTracker(): LifecycleTracker?

    fun getNavigationTracker(): NavigationTracker?

    fun getScrollTracker(): ScrollTracker?

    fun getWebviewTracker(): WebviewTracker?

    fun getTableReloadTracker(): TableReloadTracker?

    fun getKeyboardTracker(): KeyboardTracker?

    fun getCompoundButtonTracker(): CompoundButtonTracker?

    fun getNavigationDrawerTracker(): NavigationDrawerTracker?

    fun getCustomTracker(): CustomEventTracker?

    fun getStartSessionTracker(): StartSessionEventTracker?

    fun getDialogTracker(): DialogTracker?

    fun getCrossPlatformTracker(): CrossPlatformTracker?

    fun getNavigationCoordinator(): NavigationCoordinator?

    fun getEventCoordinator(): EventCoordinator?

    fun getDialogGestureTracker(): DialogGestureTracker?

    fun getPopupGestureTracker(): PopupGestureTracker?
}
