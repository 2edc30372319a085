/*
 * Defers the end-of-scroll report while an overscroll is in progress. The detector calls
 * onOverscrollStarted and onOverscrollEnded, and the scroll delegate reads isOverscrollActive and
 * sets hasPendingFlush. The end step runs on the view's message queue after the delay. It performs
 * a pending report at most once, then clears the active flag.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View

/**
 * Manages flush deferral during overscroll.
 *
 * Steps:
 * 1. [onOverscrollStarted], called from the overscroll detector when overscroll begins.
 * 2. The scroll listener detects [android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE]
 *           and sets [hasPendingFlush] while overscroll is active.
 * 3. [onOverscrollEnded], called from the overscroll detector, we schedule a flush after
 *           [overscrollDelayMs], to let the animation settle.
 *      - perform the pending flush, if any, and mark the overscroll as ended
 *
 * @param overscrollDelayMs delay after overscroll ends before flushing, defaults to [DEFAULT_OVERSCROLL_DELAY_MS]
 */
class OverscrollFlushController(
    private val overscrollDelayMs: Long = DEFAULT_OVERSCROLL_DELAY_MS
) {
    var isOverscrollActive: Boolean = false
        private set
    var hasPendingFlush: Boolean = false
    private var overscrollGeneration: Int = 0

    fun onOverscrollStarted() {
        overscrollGeneration++
        isOverscrollActive = true
    }

    fun onOverscrollEnded(view: View, flush: () -> Unit) {
        // Until this runs, isOverscrollActive stays true, so an idle arriving during the 300 ms
        // delay is also deferred and reported here.
        val generation = overscrollGeneration
        view.postDelayed({
            // A newer overscroll has started; its own end step handles the report.
            if (generation != overscrollGeneration) return@postDelayed
            // Perform pending flush only with a value of true
            if (hasPendingFlush) {
                flush()
                hasPendingFlush = false
            }
            // Cleared only after the delay, never in onOverscrollEnded itself.
            isOverscrollActive = false
        }, overscrollDelayMs)
    }

    private companion object {
        const val DEFAULT_OVERSCROLL_DELAY_MS: Long = 300L
    }
}
