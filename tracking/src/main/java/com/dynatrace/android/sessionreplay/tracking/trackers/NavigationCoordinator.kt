/*
 * Tracks whether a navigation transition is under way so callers can ask
 * isNavigationTransitioning. Fragment navigations nest through a counter, and each start queues a
 * timeout that is posted on the handler, which uses the main looper by default. Each finish
 * cancels the oldest queued timeout, and a timeout that fires calls the finish path itself. The
 * display pipeline is a single boolean with no nesting.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.os.Handler
import android.os.Looper
import com.dynatrace.android.logging.DTLogger

/**
 * Coordinates Fragment transitions and the navigation display pipeline.
 *
 * Uses a depth counter ([activeFragmentNavigations]) for Fragment navigations. Each
 * [onFragmentNavigationStarted] call increments the counter;
 * [onFragmentNavigationFinished] decrements it. The flag stays active until
 * the counter reaches zero.
 *
 * [onNavigationDisplayPipelineStarted]/Finished manage the display pipeline flag.
 * [isNavigationTransitioning] reports whether either is in progress.
 */
internal class NavigationCoordinator(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    companion object {
        private const val TAG = "NavigationCoordinator"

        /// Safety valve: if Fragment navigation starts are not matched by finishes within this
        /// duration, force-reset the coordinator to prevent permanent suppression.
        const val NAVIGATION_TIMEOUT_MS = 3000L
    }

    /// Incremented on each [onFragmentNavigationStarted], decremented on each
    /// [onFragmentNavigationFinished]. The flag is only cleared when this reaches zero.
    private var activeFragmentNavigations = 0
    /**
     * Holds one timeout for each unmatched start in start order; because every decrement also
     * removes the head, its size always equals activeFragmentNavigations.
     */
    private val pendingTimeouts = ArrayDeque<Runnable>()
    private var navigationDisplayPipelineActive = false

    fun onFragmentNavigationStarted() {
        // For example, two starts and then one finish leave the counter at 1 and one timeout
        // pending, so navigation is still active.
        activeFragmentNavigations++
        // Schedule a safety valve to prevent permanent suppression if
        // onFragmentNavigationFinished is never called.
        val timeout =
            Runnable {
                DTLogger.warning(
                    "$TAG: Fragment navigation timed out — force-resetting NavigationCoordinator. " +
                        "This is a safety valve; check for fragment lifecycle issues.",
                )
                // Removes this timeout from the head of the queue
                onFragmentNavigationFinished()
            }
        // Queued before posting so a finish can always find a timeout to cancel.
        pendingTimeouts.addLast(timeout)
        handler.postDelayed(timeout, NAVIGATION_TIMEOUT_MS)
    }

    fun onFragmentNavigationFinished() {
        // Extra finishes at zero are ignored, so the count never goes negative and an unmatched
        // finish cannot cancel out a later start.
        if (activeFragmentNavigations > 0) {
            activeFragmentNavigations--
            pendingTimeouts.removeFirstOrNull()?.let { handler.removeCallbacks(it) }
        }
    }

    /**
     * Reports only the Fragment part, without the display pipeline flag.
     */
    fun isFragmentNavigationActive(): Boolean = activeFragmentNavigations > 0

    fun onNavigationDisplayPipelineStarted() {
        // Not counted: two starts followed by one finish leave the pipeline inactive.
        navigationDisplayPipelineActive = true
    }

    fun onNavigationDisplayPipelineFinished() {
        navigationDisplayPipelineActive = false
    }

    /// Returns `true` when any known navigation transition is in progress
    fun isNavigationTransitioning(): Boolean = activeFragmentNavigations > 0 || navigationDisplayPipelineActive
}
