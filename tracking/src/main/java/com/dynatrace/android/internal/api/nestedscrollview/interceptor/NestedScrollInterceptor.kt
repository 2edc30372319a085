/*
 * Accumulates NestedScrollView scroll deltas per view and reports them through trackingHandler in
 * batches. intercept wraps an app listener so that each scroll change adds to the view's ViewState
 * and schedules a delayed flush. setupOverscrollDetection attaches a detector whose callbacks hold
 * flushes back while overscroll is active and hand a flush to the controller when it ends. Both
 * paths share ViewState through the weak per-view map.
 */
package com.dynatrace.android.internal.api.nestedscrollview.interceptor

import android.view.View
import androidx.core.widget.NestedScrollView
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.OverscrollDetector
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.OverscrollFlushController
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.ViewOverscrollDetector
import com.dynatrace.android.sessionreplay.tracking.utils.Debouncer
import java.util.WeakHashMap

class NestedScrollInterceptor(
    private val trackingHandler: (View, Int, Int) -> Unit,
    private val overscrollDetectorFactory: (View) -> OverscrollDetector = ::ViewOverscrollDetector,
) {
    /**
     * Keyed weakly by view, so a view's state can be dropped once nothing else references the
     * view; the wrapped listener and the overscroll callback reach the same entry through
     * getOrCreateState.
     */
    private val viewStates = WeakHashMap<View, ViewState>()

    private companion object {
        @Deprecated("Deprecated")
        const val DELAY_MS = 100L
    }

    fun setupOverscrollDetection(view: NestedScrollView) {
        DTLogger.tracking("NestedScrollView overscroll detection setup: $view")
        val state = getOrCreateState(view)
        overscrollDetectorFactory(view).attach { overscrolling ->
            if (overscrolling) {
                state.flushController.onOverscrollStarted()
            } else {
                state.flushController.onOverscrollEnded(view) { state.flush(view) }
            }
        }
    }

    fun intercept(listener: NestedScrollView.OnScrollChangeListener?): NestedScrollView.OnScrollChangeListener {
        // An existing wrapper comes back unchanged, because wrapping twice would add each delta to
        // the shared per-view state twice and report a 20 px scroll as 40.
        if (listener is NestedScrollViewScrollListener) {
            return listener
        }
        DTLogger.tracking("Intercepting NestedScrollView scroll with listener: $listener")
        return NestedScrollViewScrollListener(listener)
    }

    private fun getOrCreateState(view: View): ViewState = viewStates.getOrPut(view) { ViewState() }

    private inner class NestedScrollViewScrollListener(
        private val originalListener: NestedScrollView.OnScrollChangeListener?,
    ) : NestedScrollView.OnScrollChangeListener {
        private val debouncer = Debouncer()

        override fun onScrollChange(
            v: NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int,
        ) {
            val state = getOrCreateState(v)
            // For example, scrollY going from 100 to 120 and then from 120 to 150 leaves dy at 50
            // until a flush reports (0, 50) and resets it.
            state.dx += scrollX - oldScrollX
            state.dy += scrollY - oldScrollY

            if (!state.flushController.isOverscrollActive) {
                debouncer.debounce(DELAY_MS) { state.flush(v) }
            } else {
                // While overscroll is active no flush is scheduled, so deltas keep accumulating
                // and this flag records that the controller has work to do.
                state.flushController.hasPendingFlush = true
            }

            // The app's own listener, if one was given, is still called with the same arguments
            // after tracking.
            originalListener?.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY)
        }
    }

    private inner class ViewState {
        val flushController = OverscrollFlushController()
        var dx = 0
        var dy = 0

        fun flush(view: View) {
            // Movements that cancel out, such as +30 then -30, report nothing.
            if (dx != 0 || dy != 0) {
                trackingHandler(view, dx, dy)
                dx = 0
                dy = 0
            }
        }
    }
}
