/*
 * Holds back a capture callback until a tracked fragment view has drawn once and then until its
 * window has gone quiet. waitStableFragment runs two phases in order. runAfterFirstDraw watches
 * the tracked view, and runWhenStable then watches that view's root. In each phase a draw listener
 * only sets a flag, and a tick re-posted with postOnAnimation reads the flag on each frame.
 * validate is checked on every tick and before each step, and a false result stops the ticks from
 * re-posting. Each listener is passed to onListenerRegistered together with the view it is
 * attached to.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Waits for fragment root view rendering and surrounding UI churn to stabilize before capture.
 * Validation stays active through both phases so pending captures can be cancelled.
 */
internal object DrawFragmentSyncHelper {
    private const val STABLE_FRAME_THRESHOLD = 2
    private const val MAX_FRAME_CAP = 120

    /**
     * Equals 30 frames. After this many frames, two quiet frames are enough even while siblings
     * stay visible.
     */
    private const val FALLBACK_FRAME_CAP = MAX_FRAME_CAP / 4

    fun waitStableFragment(
        trackedView: View,
        validate: () -> Boolean,
        onListenerRegistered: (ViewTreeObserver.OnDrawListener, View) -> Unit,
        block: () -> Unit,
    ) {
        runAfterFirstDraw(
            view = trackedView,
            cancelled = { !validate() },
            onListenerRegistered = onListenerRegistered,
        ) {
            // Checked again because block reaches here through view.post, so state may have
            // changed since the last tick.
            if (!validate()) return@runAfterFirstDraw

            // Stability is judged on the whole window tree, so a draw anywhere in it, such as a
            // sibling that is still animating, resets the quiet count.
            val rootView = trackedView.rootView
            runWhenStable(
                observerView = rootView,
                trackedView = trackedView,
                cancelled = { !validate() },
                onListenerRegistered = onListenerRegistered,
            ) {
                if (!validate()) return@runWhenStable
                block()
            }
        }
    }

    private fun runAfterFirstDraw(
        view: View,
        cancelled: () -> Boolean,
        onListenerRegistered: (ViewTreeObserver.OnDrawListener, View) -> Unit,
        block: () -> Unit,
    ) {
        val viewTreeObserver = view.viewTreeObserver
        // A dead observer cannot take listeners, so the call retries on a later message-queue pass
        // and fetches a fresh observer then.
        if (!viewTreeObserver.isAlive) {
            view.post { runAfterFirstDraw(view, cancelled, onListenerRegistered, block) }
            return
        }
        var didDraw = false
        var totalFrames = 0

        val listener = ViewTreeObserver.OnDrawListener { didDraw = true }
        val tick =
            object : Runnable {
                override fun run() {
                    totalFrames++
                    if (cancelled()) return
                    // Ends on the first observed draw, or after 120 ticks if no draw arrives, so a
                    // view that never draws cannot hold up the chain.
                    val canComplete = didDraw || totalFrames >= MAX_FRAME_CAP
                    if (!canComplete) {
                        view.postOnAnimation(this)
                    } else {
                        cleanupAndRunAfterFirstDraw(view, listener, block)
                    }
                }
            }
        viewTreeObserver.addOnDrawListener(listener)
        onListenerRegistered(listener, view)

        // Forces a draw pass, so a view that is already on screen still fires the listener.
        view.invalidate()
        view.postOnAnimation(tick)
    }

    private fun runWhenStable(
        observerView: View,
        trackedView: View,
        cancelled: () -> Boolean,
        onListenerRegistered: (ViewTreeObserver.OnDrawListener, View) -> Unit,
        block: () -> Unit,
    ) {
        val viewTreeObserver = observerView.viewTreeObserver
        if (!viewTreeObserver.isAlive) {
            observerView.post { runWhenStable(observerView, trackedView, cancelled, onListenerRegistered, block) }
            return
        }
        val drawState = DrawState()

        val listener = ViewTreeObserver.OnDrawListener { drawState.drewSinceLastTick = true }
        val tick =
            object : Runnable {
                override fun run() {
                    drawState.totalFrames++
                    if (cancelled()) return
                    // A draw since the last tick resets stableFrames to 0, and a quiet tick adds
                    // 1.
                    drawState.updateStability()
                    val shouldStop = isReadyToCapture(drawState, trackedView)

                    if (!shouldStop) {
                        observerView.postOnAnimation(this)
                    } else {
                        // The listener is removed before block is posted, so later draws no longer
                        // touch drawState.
                        if (observerView.viewTreeObserver.isAlive) observerView.viewTreeObserver.removeOnDrawListener(listener)
                        observerView.post(block)
                    }
                }
            }

        viewTreeObserver.addOnDrawListener(listener)
        onListenerRegistered(listener, observerView)
        observerView.invalidate()
        observerView.postOnAnimation(tick)
    }

    private fun isReadyToCapture(
        drawState: DrawState,
        trackedView: View,
    ): Boolean {
        // Example: at tick 5 with stableFrames 2 and two visible siblings, isClean is false. The
        // same state at tick 30 passes as isFallback. At tick 120 the wait ends whatever the state
        // is.
        val isClean = drawState.stableFrames >= STABLE_FRAME_THRESHOLD && isViewExclusiveInParent(trackedView)
        val isFallback = drawState.totalFrames >= FALLBACK_FRAME_CAP && drawState.stableFrames >= STABLE_FRAME_THRESHOLD
        val isMaxed = drawState.totalFrames >= MAX_FRAME_CAP

        return isClean || isFallback || isMaxed
    }

    // True when at most one child of the tracked view's parent is visible and renderable
    private fun isViewExclusiveInParent(trackedView: View): Boolean {
        // A view without a ViewGroup parent counts as exclusive.
        val parent = trackedView.parent as? ViewGroup ?: return true
        val visibleSiblings = (0 until parent.childCount).count { isViewVisibleAndRenderable(parent.getChildAt(it)) }
        return visibleSiblings <= 1
    }

    /**
     * A child that is not yet laid out has width or height 0, so it is not counted.
     */
    private fun isViewVisibleAndRenderable(view: View): Boolean = view.visibility == View.VISIBLE && view.alpha > 0f && view.width > 0 && view.height > 0

    private fun cleanupAndRunAfterFirstDraw(
        view: View,
        listener: ViewTreeObserver.OnDrawListener,
        block: () -> Unit,
    ) {
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnDrawListener(listener)
        }
        view.post(block)
    }

    private class DrawState {
        var drewSinceLastTick = false
        var stableFrames = 0
        var totalFrames = 0

        /**
         * Trace: a draw before tick 1 gives 0 after tick 1. Quiet ticks 2 and 3 give 1 and then 2,
         * which meets STABLE_FRAME_THRESHOLD.
         */
        fun updateStability() {
            if (drewSinceLastTick) {
                drewSinceLastTick = false
                stableFrames = 0
            } else {
                stableFrames++
            }
        }
    }
}
