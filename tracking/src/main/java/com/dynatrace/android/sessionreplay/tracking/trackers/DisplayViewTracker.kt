/*
 * Turns screen-display and navigation signals into a debounced capture pipeline that ends in one
 * ScreenObserver.onDisplay call with the time, metadata, masking verdict and screenshot.
 * trackDisplayView starts a pipeline, posts a 200 ms debounce runnable, then moves work onto the
 * root view's queue, waits for a stable view through DrawViewSyncHelper, and finally takes the
 * screenshot. The shared state is pipelineActive, pipelineIsNavigation, pipelineRootView,
 * pendingDebounceRunnable and a generation counter. Every asynchronous step compares its captured
 * generation with the current one and drops its result when they differ. Each started pipeline
 * increments the test idling resource, and each exit path decrements it. NavigationCoordinator is
 * told when a navigation pipeline starts and finishes, and active fragment navigation aborts a
 * pipeline.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.os.Handler
import android.os.Looper
import android.view.View

import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTrigger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.helpers.DynatraceTestIdlingResource
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.ScreenObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator

import java.util.Date

internal class DisplayViewTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
    private val uiState: UIState,
    private val navigationCoordinator: NavigationCoordinator,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    companion object {
        /**
         * A pipeline waits this long after its trigger before doing any work, so one screen change
         * produces one capture.
         */
        private const val DEBOUNCE_MILLIS = 200L
        private const val IDLING_STARTED = "DisplayViewTracker started"
        private const val IDLING_FINISHED = "DisplayViewTracker finished"
        private const val IDLING_DROPPED_STALE = "DisplayViewTracker dropped (stale generation)"
        private const val IDLING_DROPPED_FRAGMENT_NAV = "DisplayViewTracker dropped (fragment nav active)"
        private const val IDLING_DROPPED_SUPERSEDED = "DisplayViewTracker dropped (superseded pre-debounce)"
    }

    // Pipeline state
    private var pipelineActive: Boolean = false
    /**
     * This tells finishPipeline whether NavigationCoordinator must be told that a navigation
     * pipeline has ended.
     */
    private var pipelineIsNavigation: Boolean = false
    /**
     * resetStalePipeline compares this root view by identity with the current one to detect a
     * stuck pipeline.
     */
    private var pipelineRootView: View? = null
    /**
     * This is non-null only while the debounce is still pending, and it is cleared when the
     * runnable runs or is cancelled.
     */
    private var pendingDebounceRunnable: Runnable? = null

    // Generation counter for stale-pipeline detection.
    // Every new pipeline attempt (from resetStalePipeline or trackDisplayView)
    // increments this counter. Each Handler.post closure captures the
    // generation it was created for and drops the result if the counter
    // has moved on — preventing stale onDisplay calls.
    private var pipelineGeneration = 0

    fun trackDisplayView(isNavigation: Boolean = false) {
        val trigger = if (isNavigation) ReplayEventTrigger.NAVIGATION else ReplayEventTrigger.VIEW_DISPLAY
        if (!ReplayEventTriggerGate.evaluate(trigger)) return

        // If a prior pipeline is stuck (detached root view or a different
        // current root view), reset it before evaluating whether to start a new one.
        resetStalePipeline()

        val currentUIView = uiState.currentView
        val rootView = currentUIView?.view

        // Example: a plain display arrives at t=0 and starts a pipeline; a second plain display at
        // t=50 ms is dropped because pipelineActive is true; a navigation at t=100 ms gets through
        // and replaces the first pipeline.
        if (!shouldStartPipeline(currentUIView, rootView, isNavigation)) return

        // shouldStartPipeline returned true only when both values were non-null, so the assertions
        // hold here.
        val screenUIView = currentUIView!!
        val nonNullRootView = rootView!!

        // A navigation event supersedes any pipeline that is still running.
        handleNavigationReset(isNavigation)

        pipelineActive = true
        pipelineIsNavigation = isNavigation
        pipelineRootView = nonNullRootView
        // The counter is incremented after handleNavigationReset, so any closure from a superseded
        // pipeline now carries an old generation and drops its result.
        pipelineGeneration++
        val myGeneration = pipelineGeneration
        if (isNavigation) navigationCoordinator.onNavigationDisplayPipelineStarted()
        // Every exit path of this pipeline (stale, fragment navigation, superseded or finished)
        // calls decrement with its own reason.
        DynatraceTestIdlingResource.increment(IDLING_STARTED)

        // The timestamp is taken at trigger time, not at capture time, so the recorded time leaves
        // out the debounce and stabilisation waits.
        val time = Date()
        val runnable =
            Runnable {
                // The debounce has now run, so a later navigation reset must not decrement the
                // idling resource for it a second time.
                pendingDebounceRunnable = null
                if (myGeneration != pipelineGeneration) {
                    DynatraceTestIdlingResource.decrement(IDLING_DROPPED_STALE)
                    return@Runnable
                }
                // Fragment navigation that begins during the debounce aborts the pipeline and
                // clears its active state.
                if (navigationCoordinator.isFragmentNavigationActive()) {
                    finishPipeline()
                    DynatraceTestIdlingResource.decrement(IDLING_DROPPED_FRAGMENT_NAV)
                    return@Runnable
                }
                startPipeline(time, nonNullRootView, screenUIView, myGeneration)
            }
        pendingDebounceRunnable = runnable
        handler.postDelayed(runnable, DEBOUNCE_MILLIS)
    }

    /**
     * A pipeline starts only when a root view is available, no fragment
     * navigation is active, and either no pipeline is running or this is
     * a navigation event.
     */
    private fun shouldStartPipeline(
        screenUIView: UIView?,
        rootView: View?,
        isNavigation: Boolean,
    ): Boolean = screenUIView != null &&
        rootView != null &&
        !navigationCoordinator.isFragmentNavigationActive() &&
        (!pipelineActive || isNavigation)

    /**
     * Cancels the pending debounce and finishes the active pipeline when a
     * navigation event supersedes it.
     *
     * If the superseded pipeline was still waiting for the debounce, its
     * idling increment is released here, since its runnable will not run.
     */
    private fun handleNavigationReset(isNavigation: Boolean) {
        // Only a navigation can replace a running pipeline; a plain display never reaches here
        // while one is active, because shouldStartPipeline rejected it.
        if (pipelineActive && isNavigation) {
            pendingDebounceRunnable?.let { handler.removeCallbacks(it) }
            // If the pending runnable was still set, its decrement would never run, so that
            // balance is restored here.
            val wasPreDebounce = pendingDebounceRunnable != null
            pendingDebounceRunnable = null
            finishPipeline()
            if (wasPreDebounce) {
                DynatraceTestIdlingResource.decrement(IDLING_DROPPED_SUPERSEDED)
            }
        }
    }

    private fun startPipeline(
        time: Date,
        rootView: View,
        screenUIView: UIView,
        generation: Int,
    ) {
        // Post so the work runs after the current frame.
        rootView.post {
            // The post may run after a newer pipeline or fragment navigation has begun, so the
            // state is checked before waiting for a stable view.
            if (!validatePipelineState(generation)) return@post
            // The same validation is passed as the condition for continuing, so a pipeline that
            // goes stale while waiting is abandoned before the screenshot.
            DrawViewSyncHelper.waitStableView(
                rootView,
                { validatePipelineState(generation) },
                { captureScreenshot(time, rootView, screenUIView, generation) },
            )
        }
    }

    private fun validatePipelineState(generation: Int): Boolean {
        // On a mismatch only the idling count is released; the pipeline state belongs to the newer
        // generation and is left untouched.
        if (generation != pipelineGeneration) {
            DynatraceTestIdlingResource.decrement(IDLING_DROPPED_STALE)
            return false
        }
        if (navigationCoordinator.isFragmentNavigationActive()) {
            finishPipeline()
            DynatraceTestIdlingResource.decrement(IDLING_DROPPED_FRAGMENT_NAV)
            return false
        }
        return true
    }

    private fun captureScreenshot(
        time: Date,
        rootView: View,
        screenUIView: UIView,
        generation: Int,
    ) {
        // The screenshot callback is asynchronous, so the generation is checked once more when the
        // bitmap arrives.
        screenshotHandler.takeScreenshot(screenUIView) { bitmap ->
            // Generation check: have we moved on while the screenshot was
            // being captured? If so, drop the result.
            if (generation != pipelineGeneration) {
                DynatraceTestIdlingResource.decrement(IDLING_DROPPED_STALE)
                return@takeScreenshot
            }
            // The pipeline state is cleared before onDisplay is reported, so the next
            // trackDisplayView is no longer blocked by this pipeline.
            finishPipeline()
            // Metadata and masking are read here at capture time, unlike the timestamp, which
            // comes from the trigger.
            screenObserver.onDisplay(time, rootView.getMetadata(), maskingValidator.validate(rootView), bitmap)
            DynatraceTestIdlingResource.decrement(IDLING_FINISHED)
        }
    }

    /**
     * Resets the pipeline state.
     *
     * If the completing pipeline was started by a navigation event, notifies
     * [navigationCoordinator] that it has finished.
     */
    private fun finishPipeline() {
        pipelineActive = false
        pipelineRootView = null
        // The finish notification is sent only for navigation pipelines, and resetting the flag
        // keeps it from being sent twice.
        if (pipelineIsNavigation) {
            navigationCoordinator.onNavigationDisplayPipelineFinished()
            pipelineIsNavigation = false
        }
    }

    /**
     * Detects and cleans up a stale pipeline — one where the active pipeline's
     * root view has been detached from the window or a different root view is
     * now current. Called at the TOP of [trackDisplayView] BEFORE
     * [shouldStartPipeline] evaluates, so stale state never blocks a
     * legitimate new pipeline.
     */
    private fun resetStalePipeline() {
        if (pipelineActive) {
            // A null pipelineRootView also counts as detached, so an active pipeline with no root
            // view is always reset.
            val isDetached = pipelineRootView?.isAttachedToWindow != true
            val currentView = uiState.currentView
            val currentRootView = currentView?.view
            // The comparison is by identity: a different root view object counts as new even if it
            // is equal to the old one, and a null current view does not.
            val isNewRootView = currentRootView != null && currentRootView !== pipelineRootView
            if (isDetached || isNewRootView) {
                val wasPreDebounce = pendingDebounceRunnable != null
                pendingDebounceRunnable?.let { handler.removeCallbacks(it) }
                pendingDebounceRunnable = null
                finishPipeline()
                // Increment generation so any queued Handler.post closures from the
                // abandoned pipeline know they are stale and will discard their results.
                pipelineGeneration++
                if (wasPreDebounce) {
                    DynatraceTestIdlingResource.decrement(IDLING_DROPPED_STALE)
                }
            }
        }
    }
}
