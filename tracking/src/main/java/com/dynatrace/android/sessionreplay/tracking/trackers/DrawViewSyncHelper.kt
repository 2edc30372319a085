/*
 * Holds back a capture callback for one view until it has drawn once and then gone two consecutive
 * frames without drawing. Both phases listen on the view itself rather than its root. Neither
 * phase checks siblings, and neither lets a tick be cancelled. validate is checked only between
 * the phases and right before block. Each phase returns its listener, or null when registration
 * had to be deferred, and waitStableView ignores both return values.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.View
import android.view.ViewTreeObserver

/**
 * Waits for view rendering and surrounding UI churn to stabilize before capture.
 */
internal object DrawViewSyncHelper {
    private const val STABLE_FRAME_THRESHOLD = 2
    private const val MAX_FRAME_CAP = 120

    fun waitStableView(
        view: View,
        validate: () -> Boolean,
        block: () -> Unit,
    ) {
        runAfterFirstDraw(view) {
            // Ticks in this helper never check validate, so these two checks are the only way to
            // cancel.
            if (!validate()) return@runAfterFirstDraw
            runWhenStable(view) {
                if (!validate()) return@runWhenStable
                block()
            }
        }
    }

    private fun runAfterFirstDraw(
        view: View,
        block: () -> Unit,
    ): ViewTreeObserver.OnDrawListener? {
        val viewTreeObserver = view.viewTreeObserver
        // An observer that is not alive cannot take listeners, so registration is retried on a
        // later message-queue pass.
        if (!viewTreeObserver.isAlive) {
            view.post { runAfterFirstDraw(view, block) }
            return null
        }
        var didDraw = false
        var totalFrames = 0

        val listener = ViewTreeObserver.OnDrawListener { didDraw = true }
        val tick =
            object : Runnable {
                override fun run() {
                    totalFrames++
                    val canComplete = didDraw || totalFrames >= MAX_FRAME_CAP
                    if (!canComplete) {
                        view.postOnAnimation(this)
                    } else {
                        cleanupAndRunAfterFirstDraw(view, listener, block)
                    }
                }
            }

        viewTreeObserver.addOnDrawListener(listener)

        // Forces a draw so the listener fires even when the view is already displayed.
        view.invalidate()
        view.postOnAnimation(tick)
        // When registration was deferred, the caller gets null and the listener created later is
        // never returned.
        return listener
    }

    private fun runWhenStable(
        view: View,
        block: () -> Unit,
    ): ViewTreeObserver.OnDrawListener? {
        val viewTreeObserver = view.viewTreeObserver
        if (!viewTreeObserver.isAlive) {
            view.post { runWhenStable(view, block) }
            return null
        }
        var drewSinceLastTick = false
        var stableFrames = 0
        var totalFrames = 0

        val listener = ViewTreeObserver.OnDrawListener { drewSinceLastTick = true }
        val tick =
            object : Runnable {
                override fun run() {
                    totalFrames++
                    if (drewSinceLastTick) {
                        drewSinceLastTick = false
                        stableFrames = 0
                    } else {
                        stableFrames++
                    }

                    // Example: a draw before tick 1 sets stableFrames to 0. Quiet ticks 2 and 3
                    // raise it to 2 and stop the wait. Steady redraws instead run until
                    // totalFrames reaches 120.
                    val shouldStop =
                        stableFrames >= STABLE_FRAME_THRESHOLD ||
                            totalFrames >= MAX_FRAME_CAP

                    if (!shouldStop) {
                        view.postOnAnimation(this)
                    } else {
                        cleanupAndRunWhenStable(view, listener, block)
                    }
                }
            }

        viewTreeObserver.addOnDrawListener(listener)

        view.invalidate()
        view.postOnAnimation(tick)
        return listener
    }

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

    private fun cleanupAndRunWhenStable(
        view: View,
        listener: ViewTreeObserver.OnDrawListener,
        block: () -> Unit,
    ) {
        // The listener is removed before block is posted, so later draws do not touch the
        // counters.
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnDrawListener(listener)
        }
        view.post(block)
    }
}
