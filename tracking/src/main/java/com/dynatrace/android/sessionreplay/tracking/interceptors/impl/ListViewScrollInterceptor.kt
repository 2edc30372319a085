/*
 * Replaces a list view's scroll listener with a delegate that forwards every callback to the
 * original listener. The delegate reports the view to the tracking callback when scrolling comes
 * to rest. An overscroll detector is attached alongside it and drives the delegate's
 * OverscrollFlushController. While overscroll is active, the report is deferred until the
 * controller's delayed end-of-overscroll step runs. Each intercepted view is recorded, so later
 * calls without a listener do not wrap it again.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import android.widget.AbsListView

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.interceptors.AbsListViewScrollInterceptor
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

class ListViewScrollInterceptor(
    private val trackingHandler: (View, Int, Int) -> Unit,
    private val overscrollDetectorFactory: (View) -> OverscrollDetector = { ViewOverscrollDetector(it) }
) : AbsListViewScrollInterceptor {
    // Records which views were wrapped and the original listener each was given.
    private val intercepted = InterceptionCache<AbsListView, AbsListView.OnScrollListener?>()

    override fun interceptListView(
        view: AbsListView?,
        originalListener: AbsListView.OnScrollListener?,
        force: Boolean
    ) {
        DTLogger.tracking("Intercepting list view: $view with original listener: $originalListener")
        view?.let { listView ->
            if (originalListener != null || force || !intercepted.containsKey(listView)) {
                // Wrapping happens when a real listener is supplied, when forced, or on first
                // sight; a repeat call with a null listener is ignored so the existing delegate
                // and its original listener are kept.
                interceptScroll(originalListener, listView)
            }
        }
    }

    private fun interceptScroll(originalListener: AbsListView.OnScrollListener?, listView: AbsListView) {
        val scrollListener = AbsListViewScrollListenerDelegate(listView, originalListener)
        // This replaces any listener currently set on the view; the delegate keeps the original so
        // its callbacks still arrive.
        listView.setOnScrollListener(scrollListener)
        val overscrollDetector = overscrollDetectorFactory(listView)
        // A new detector is attached on every interception. It feeds the same controller the
        // delegate checks on idle, so a scroll that ends mid-overscroll is reported by the
        // controller's delayed step instead.
        overscrollDetector.attach { isOverscrolling ->
            if (isOverscrolling) {
                scrollListener.flushController.onOverscrollStarted()
            } else {
                scrollListener.flushController.onOverscrollEnded(listView) {
                    scrollListener.flush()
                }
            }
        }
        // Stored after wrapping so containsKey reports the view as intercepted for later calls.
        intercepted.set(listView, originalListener)
    }

    /**
     * Delegate ScrollListener to:
     * - understand if the scroll state is being updated with [onScrollStateChanged]
     * - if SCROLL_STATE_IDLE (table view is no more scrolling)
     *      and is not in overscroll then flush, otherwise delay it by allowing the controller to manage the flush
     * - call the original listener
     */
    private inner class AbsListViewScrollListenerDelegate(
        private val view: AbsListView,
        private val originalListener: AbsListView.OnScrollListener? = null
    ) : AbsListView.OnScrollListener {
        val flushController = OverscrollFlushController()
        /**
         * Starts at idle, so an initial idle notification is not treated as a transition.
         */
        private var currState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // Only a change of state counts; repeated idle notifications do not report again. For
            // example, fling then idle reports once, and idle then idle reports nothing.
            if (currState != scrollState) {
                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                        if (!flushController.isOverscrollActive) {
                            flush()
                        } else {
                            // The controller runs this pending report once overscroll ends and its
                            // delay passes.
                            flushController.hasPendingFlush = true
                        }
                    }
                }
            }
            currState = scrollState
            // The original listener always receives the callback, whether or not a report was
            // made.
            originalListener?.onScrollStateChanged(view, scrollState)
        }

        override fun onScroll(
            view: AbsListView,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            originalListener?.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
        }

        fun flush() {
            // The view is reported with zero for both integer arguments.
            trackingHandler(view, 0, 0)
        }
    }
}
