/*
 * Accumulates scroll deltas for plain Android scrolling views through one shared ViewTreeObserver
 * listener and reports them per view with a debounced flush. Each interceptView call also attaches
 * an overscroll detector whose start and end signals go to the view's OverscrollFlushController.
 * While an overscroll is active, ticks still add to dx/dy but only mark a pending flush. Calling
 * flush is then left to the overscroll-end path.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.graphics.Point
import android.view.View
import android.view.ViewTreeObserver
import com.dynatrace.android.sessionreplay.tracking.interceptors.ViewInterceptor
import com.dynatrace.android.sessionreplay.tracking.utils.Debouncer
import java.util.WeakHashMap

internal class ViewScrollInterceptor(
    private val scrollListener: (scrollingView: View, dx: Int, dy: Int) -> Unit,
    private val overscrollDetectorFactory: (View) -> OverscrollDetector = ::ViewOverscrollDetector,
) : ViewInterceptor<View> {

    private companion object {
        const val DELAY_MS = 100L
    }

    private val interceptedViews: WeakHashMap<View, ViewState> = WeakHashMap()
    private val observerOnScrollChangedListener: ScrollChangeListener =
        ScrollChangeListener()

    override fun interceptView(view: View) {
        if (!interceptedViews.containsKey(view)) {
            view.viewTreeObserver.removeOnScrollChangedListener(observerOnScrollChangedListener)
            view.viewTreeObserver.addOnScrollChangedListener(observerOnScrollChangedListener)
        }

        // Runs on every call, even for a view already intercepted, so the view's deltas and last
        // position restart from its current scroll.
        val state = ViewState(Point(view.scrollX, view.scrollY))
        interceptedViews[view] = state

        // The callback captures this state object. On overscroll end, flushing goes through the
        // controller with state.flush as the action.
        overscrollDetectorFactory(view).attach { isOverscrolling ->
            if (isOverscrolling) {
                state.flushController.onOverscrollStarted()
            } else {
                state.flushController.onOverscrollEnded(view) { state.flush(view) }
            }
        }
    }

    private inner class ViewState(val lastPosition: Point) {
        val flushController = OverscrollFlushController()
        val debouncer = Debouncer()
        var dx = 0
        var dy = 0

        fun flush(view: View) {
            if (dx != 0 || dy != 0) {
                scrollListener(view, dx, dy)
                dx = 0
                dy = 0
            }
        }
    }

    private inner class ScrollChangeListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            interceptedViews.forEach { (view, state) ->
                state?.let { onScroll(view, state) }
            }
        }

        @SuppressWarnings("detekt:MagicNumber")
        private fun onScroll(view: View, state: ViewState) {
            val newX = view.scrollX
            val newY = view.scrollY
            val lastX = state.lastPosition.x
            val lastY = state.lastPosition.y

            // Ticks that reach this view without moving it add nothing and cannot schedule a
            // flush.
            if (newX == lastX && newY == lastY) return

            state.dx += newX - lastX
            state.dy += newY - lastY
            state.lastPosition.set(newX, newY)

            if (!state.flushController.isOverscrollActive) {
                state.debouncer.debounce(DELAY_MS) { state.flush(view) }
            } else {
                state.flushController.hasPendingFlush = true
            }
        }
    }
}
