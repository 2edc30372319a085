/*
 * Adds up each RecyclerView's scroll deltas and passes the totals to the tracking handler when
 * scrolling becomes idle, holding that report back while an overscroll is active. intercept swaps
 * out any earlier listener for the view but attaches the overscroll detector only on the first
 * interception. The detector callback looks up whichever listener is current in the cache, so one
 * detector serves every later listener. When an overscroll ends, the current listener's flush is
 * handed to its flush controller.
 */
package com.dynatrace.android.internal.api.recyclerview.interceptor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.OverscrollDetector
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.OverscrollFlushController
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

internal class RecyclerViewScrollInterceptor(
    private val trackingHandler: (View, Int, Int) -> Unit,
    private val overscrollDetectorFactory: (RecyclerView) -> OverscrollDetector = {
        RecyclerViewOverscrollDetector(it)
    },
) {
    private val intercepted =
        InterceptionCache<RecyclerView, RecyclerView.OnScrollListener>()

    fun intercept(recyclerView: RecyclerView) {
        // The replaced listener is removed along with any deltas it had not yet reported.
        intercepted[recyclerView]?.let { s ->
            recyclerView.removeOnScrollListener(s)
        }

        val listener = ScrollListener(recyclerView)

        recyclerView.addOnScrollListener(listener)

        // This check runs before the cache is updated, so each view gets a detector only once.
        if (!intercepted.containsKey(recyclerView)) {
            overscrollDetectorFactory(recyclerView).attach { overscrolling ->
                val current = intercepted[recyclerView] as? ScrollListener ?: return@attach
                if (overscrolling) {
                    current.flushController.onOverscrollStarted()
                } else {
                    current.flushController.onOverscrollEnded(recyclerView) {
                        current.flush()
                    }
                }
            }
        }

        intercepted[recyclerView] = listener
    }

    private inner class ScrollListener(
        private val recyclerView: RecyclerView,
    ) : RecyclerView.OnScrollListener() {
        val flushController: OverscrollFlushController = OverscrollFlushController()
        /**
         * Starts at 0, the value of SCROLL_STATE_IDLE.
         */
        private var currState: Int = 0
        private var dx: Int = 0
        private var dy: Int = 0

        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int,
        ) {
            // Only a change into idle triggers a report, and repeated idle notifications are
            // ignored. During an overscroll the report is marked as pending instead.
            if (currState != newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!flushController.isOverscrollActive) {
                        flush()
                    } else {
                        flushController.hasPendingFlush = true
                    }
                }
            }
            currState = newState
        }

        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int,
        ) {
            // Deltas add up until the next flush; for example, dy values of 10, 25 and -5 are
            // reported as dy = 30.
            this.dx += dx
            this.dy += dy
        }

        /**
         * Resets the totals after reporting so that the next gesture starts from zero.
         */
        fun flush() {
            trackingHandler(recyclerView, dx, dy)
            dx = 0
            dy = 0
        }
    }
}
