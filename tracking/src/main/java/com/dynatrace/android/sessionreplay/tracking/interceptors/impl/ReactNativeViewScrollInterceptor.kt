/*
 * Collects scroll deltas from React Native views through one shared ViewTreeObserver listener.
 * Each view's total is reported only after a per-view timer runs without being re-armed. Per-view
 * state lives in a weak-keyed map. Every scroll tick walks all intercepted views, while a single
 * ReactNativeTouchState listener, installed on the first interceptView call, cancels or re-arms
 * every view's timer.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import com.dynatrace.android.sessionreplay.tracking.interceptors.ViewInterceptor
import com.dynatrace.android.sessionreplay.tracking.trackers.ReactNativeTouchState
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Scroll interceptor for React Native scrollable views that fires the scroll callback once the
 * scroll has settled instead of continuously while the user is still touching the screen.
 *
 * Whether a finger is on the screen is taken from [ReactNativeTouchState].
 *
 * Behaviour:
 *  - Every scroll-position tick is accumulated in the view's dx/dy and, while no finger is down,
 *    a settle timer is re-armed ([SETTLE_MS] after the last tick).
 *  - When a finger goes down, pending settle timers are cancelled. When the finger is lifted,
 *    the timer is re-armed from zero for every intercepted view, so a fling that is still
 *    coasting when the finger comes off gets its own full [SETTLE_MS] quiet period.
 *  - When the settle timer fires, a single callback is emitted with the accumulated dx/dy,
 *    if they are not both zero.
 *
 * The settle-delay primitive is injectable via [scheduleSettle].
 */
internal class ReactNativeViewScrollInterceptor(
    private val scrollListener: (View, Int, Int) -> Unit,
    private val reactNativeTouchState: ReactNativeTouchState = ReactNativeTouchState,
    private val scheduleSettle: (delayMs: Long, block: () -> Unit) -> (() -> Unit) =
        { delayMs, block ->
            val handler = Handler(Looper.getMainLooper())
            val runnable = Runnable { block() }
            handler.postDelayed(runnable, delayMs)
            val cancel: () -> Unit = { handler.removeCallbacks(runnable) }
            cancel
        },
) : ViewInterceptor<View> {

    private companion object {
        const val SETTLE_MS = 150L
    }

    // Membership here decides whether interceptView registers a view. It also decides which views
    // every scroll tick and finger change act on.
    private val interceptedViews = WeakHashMap<View, ViewState>()
    private val observerOnScrollChangedListener = ScrollChangeListener()
    private var fingerListenerAttached = false

    private inner class ViewState(val lastPosition: Point) {
        var dx = 0
        var dy = 0

        /**
         * Cancel handle returned by scheduleSettle. It is null when no timer is pending, which
         * makes cancelSettle a no-op then.
         */
        private var cancelPendingSettle: (() -> Unit)? = null

        /**
         * Emits once and zeroes the deltas, so a later timer with nothing new scrolled emits
         * nothing. For example, dx=0, dy=90 is reported as (0, 90) and then reset to zero.
         */
        fun flush(view: View) {
            if (dx != 0 || dy != 0) {
                scrollListener(view, dx, dy)
                dx = 0
                dy = 0
            }
        }

        /**
         * Cancels any earlier timer first, so only one is pending per view and the quiet period
         * restarts from the latest call.
         */
        fun armSettle(view: View) {
            cancelSettle()
            // The timer holds only a weak reference, so a view collected before the delay ends is
            // skipped instead of flushed.
            val viewRef = WeakReference(view)
            cancelPendingSettle = scheduleSettle(SETTLE_MS) {
                viewRef.get()?.let { flush(it) }
            }
        }

        fun cancelSettle() {
            cancelPendingSettle?.invoke()
            cancelPendingSettle = null
        }
    }

    override fun interceptView(view: View) {
        if (!interceptedViews.containsKey(view)) {
            // The listener is one shared instance. Removing it before adding keeps it registered
            // once when several views share the same tree observer.
            view.viewTreeObserver.removeOnScrollChangedListener(observerOnScrollChangedListener)
            view.viewTreeObserver.addOnScrollChangedListener(observerOnScrollChangedListener)
            interceptedViews[view] = ViewState(Point(view.scrollX, view.scrollY))
        }
        attachFingerListener()
    }

    private fun attachFingerListener() {
        // Ensures setListener is called once per interceptor, however many views are intercepted.
        if (fingerListenerAttached) return
        fingerListenerAttached = true
        reactNativeTouchState.setListener { fingerDown ->
            interceptedViews.forEach { (view, state) ->
                state?.let {
                    if (fingerDown) {
                        it.cancelSettle()
                    } else {
                        it.armSettle(view)
                    }
                }
            }
        }
    }

    private inner class ScrollChangeListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            // The observer callback does not say which view scrolled, so every intercepted view is
            // checked. Views that did not move return early in onScroll.
            interceptedViews.forEach { (view, state) ->
                state?.let { onScroll(view, it) }
            }
        }

        @SuppressWarnings("detekt:MagicNumber")
        private fun onScroll(view: View, state: ViewState) {
            val newX = view.scrollX
            val newY = view.scrollY
            val lastX = state.lastPosition.x
            val lastY = state.lastPosition.y

            if (newX == lastX && newY == lastY) return

            // Deltas add up across ticks: moving from (0,0) to (0,40) to (0,90) gives dy = 40 + 50
            // = 90 before the flush.
            state.dx += newX - lastX
            state.dy += newY - lastY
            state.lastPosition.set(newX, newY)

            // While a finger is down, the deltas keep growing with no timer. Lifting the finger
            // re-arms the timer through the touch-state listener.
            if (!reactNativeTouchState.isFingerDown) {
                state.armSettle(view)
            }
        }
    }
}
