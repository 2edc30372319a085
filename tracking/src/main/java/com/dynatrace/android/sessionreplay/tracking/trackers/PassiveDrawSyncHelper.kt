/*
 * Waits, on a Handler, for a view to become attached and then for its draw passes to settle before
 * running a capture block. waitStableView turns the cap into a retry budget for awaitObservable,
 * which polls until the view tree can be observed and then hands off to a PendingWait. That object
 * holds three timers and a draw listener, and it ends exactly once through finish, either running
 * the block or dropping it.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver

/**
 * Defers a passive bitmap capture until the UI looks visually stable. It listens to the view
 * tree's draw passes (via [ViewTreeObserver.OnDrawListener]): each draw pass resets the quiet
 * window, and the capture fires once [SettleTimeWindow.minMs] has passed since the wait started
 * and [SettleTimeWindow.quietMs] has passed without a further draw pass. If it never settles,
 * it captures after [SettleTimeWindow.capMs], with `validate` re-checked.
 */
internal class PassiveDrawSyncHelper(
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    /**
     * Run [block] once [view] is stable. Re-validates [validate] before capturing, so a view
     * that is no longer valid is not captured.
     */
    fun waitStableView(
        view: View,
        window: SettleTimeWindow,
        validate: () -> Boolean,
        block: () -> Unit,
    ) {
        // The budget is capMs divided by RETRY_INTERVAL_MS, rounded up. For example, capMs 100
        // gives (100 + 15) / 16 = 7 attempts, about 112 ms of polling. capMs 0 gives 0 attempts,
        // so a view that is not attached runs the block at once.
        awaitObservable(view, window, validate, block, maxAttempts = ((window.capMs + RETRY_INTERVAL_MS - 1) / RETRY_INTERVAL_MS))
    }

    /**
     * A view may not be attached to a window yet when it is first inspected, so re-check every
     * [RETRY_INTERVAL_MS] until it is observable. Once the attempts are used up, [block] runs
     * without waiting for the view to settle.
     */
    private fun awaitObservable(
        view: View,
        window: SettleTimeWindow,
        validate: () -> Boolean,
        block: () -> Unit,
        maxAttempts: Long,
    ) {
        // validate runs before every attempt, so a view that becomes invalid while polling stops
        // the chain and the block never runs.
        if (!validate()) return
        when {
            view.isAttachedToWindow && view.viewTreeObserver.isAlive ->
                PendingWait(view, window, validate, block, handler).start()
            maxAttempts <= 0L -> block()
            else ->
                handler.postDelayed(
                    { awaitObservable(view, window, validate, block, maxAttempts - 1) },
                    RETRY_INTERVAL_MS,
                )
        }
    }

    private class PendingWait(
        view: View,
        private val window: SettleTimeWindow,
        private val validate: () -> Boolean,
        private val block: () -> Unit,
        private val handler: Handler,
    ) {
        private val observer = view.viewTreeObserver
        private var listener: ViewTreeObserver.OnDrawListener? = null
        private var finished = false
        private var quiet = false
        private var minElapsed = false

        private val quietRunnable = Runnable { quietElapsed() }
        private val minRunnable = Runnable { minElapsed() }
        private val capRunnable = Runnable { cap() }

        internal fun start() {
            listener =
                ViewTreeObserver.OnDrawListener {
                    draw()
                }.also { observer.addOnDrawListener(it) }
            // All three timers start together here, so minMs and capMs are measured from this
            // point, while each draw pass restarts only the quiet timer.
            handler.postDelayed(quietRunnable, window.quietMs)
            handler.postDelayed(minRunnable, window.minMs)
            handler.postDelayed(capRunnable, window.capMs)
        }

        private fun draw() {
            if (finished) return
            if (!validate()) {
                finished = true
                cancelTimers()
                // Removal is posted rather than done inline because this runs inside the draw
                // dispatch, where ViewTreeObserver rejects removing an OnDrawListener. The block
                // is never run on this path.
                handler.post { removeListener() }
                return
            }
            quiet = false
            handler.removeCallbacks(quietRunnable)
            handler.postDelayed(quietRunnable, window.quietMs)
        }

        private fun quietElapsed() {
            if (finished) return
            quiet = true
            completeIfReady()
        }

        private fun minElapsed() {
            if (finished) return
            minElapsed = true
            completeIfReady()
        }

        private fun completeIfReady() {
            // Both flags are needed. With minMs 200, quietMs 100 and a last draw at 150 ms, the
            // min timer fires at 200 but must wait, and the quiet timer firing at 250 completes
            // the wait.
            if (!quiet || !minElapsed) return
            val valid = validate()
            // validate is read before finish and the block runs after it, so the listener and
            // timers are already gone when the capture starts.
            finish()
            if (valid) block()
        }

        private fun cap() {
            if (finished) return
            // even if it's never quiet, capture at cap in a not stable state but still.
            val valid = validate()
            finish()
            if (valid) block()
        }

        private fun finish() {
            if (finished) return
            finished = true
            cancelTimers()
            removeListener()
        }

        private fun cancelTimers() {
            handler.removeCallbacks(quietRunnable)
            handler.removeCallbacks(minRunnable)
            handler.removeCallbacks(capRunnable)
        }

        private fun removeListener() {
            // A null listener means it was already removed.
            val l = listener ?: return
            listener = null
            // A dead observer is skipped because ViewTreeObserver throws when a listener is
            // removed from it.
            if (observer.isAlive) observer.removeOnDrawListener(l)
        }
    }

    private companion object {
        const val RETRY_INTERVAL_MS = 16L
    }
}
