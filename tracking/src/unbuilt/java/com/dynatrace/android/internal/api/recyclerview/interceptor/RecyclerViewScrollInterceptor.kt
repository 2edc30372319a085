/*
 * Reports how far a RecyclerView scrolled in total each time scrolling comes to rest. intercept
 * attaches a fresh listener on each call and first removes the one it cached for that view, so the
 * view keeps at most one listener from this interceptor. The listener adds up dx and dy from
 * onScrolled and passes the sums to trackingHandler when the state changes to idle.
 */
package com.dynatrace.android.internal.api.recyclerview.interceptor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

class RecyclerViewScrollInterceptor(
    private val trackingHandler: (View, Int, Int) -> Unit,
) {
    private val intercepted = InterceptionCache<RecyclerView, RecyclerView.OnScrollListener>()

    fun intercept(recyclerView: RecyclerView) {
        val previousInterceptor = intercepted.get(recyclerView)
        if (previousInterceptor != null) {
            recyclerView.removeOnScrollListener(previousInterceptor)
        }

        val scrollListener = RecyclerViewScrollListener()
        recyclerView.addOnScrollListener(scrollListener)
        intercepted.set(recyclerView, scrollListener)
    }

    private inner class RecyclerViewScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Starts at 0, the value of SCROLL_STATE_IDLE, so an idle report before any scroll does
         * not fire.
         */
        private var currState: Int = 0
        private var dx: Int = 0
        private var dy: Int = 0

        override fun onScrollStateChanged(
            recyclerView: RecyclerView,
            newState: Int,
        ) {
            // Example: dragging, then scrolls of dy 10 and 15, then settling, then idle gives
            // (view, 0, 25); a repeated idle does not fire again.
            if (currState != newState && newState == RecyclerView.SCROLL_STATE_IDLE) {
                trackingHandler.invoke(recyclerView, dx, dy)
                dx = 0
                dy = 0
            }
            currState = newState
        }

        override fun onScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int,
        ) {
            this.dx = this.dx.plus(dx)
            this.dy = this.dy.plus(dy)
        }
    }
}
