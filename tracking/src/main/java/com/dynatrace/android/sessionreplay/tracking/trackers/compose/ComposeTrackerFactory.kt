/*
 * Supplies a tracker for each Compose tracking type; a null from any getter means that type is not
 * tracked.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

internal interface ComposeTrackerFactory {
    fun getInputTracker(): InputTracker?
    fun getScrollTracker(): ScrollTracker?
    fun getCompoundButtonTracker(): CompoundButtonTracker?
    fun getTableReloadTracker(): TableReloadTracker?
    fun getNavigationDrawerTracker(): NavigationDrawerTracker?
}
