/*
 * Watches touch events passing through a RecyclerView without consuming them, and reports when a
 * drag pushes against an edge the list can no longer scroll toward. Each intercepted event goes to
 * handleTouchEvent, which turns successive raw positions into deltas. detectOverscroll adds up,
 * per axis, the distance dragged against a blocked edge, scales it by the view size and compares
 * it with the threshold. The callback fires only when the over-scrolling state flips. Lifting or
 * cancelling the gesture resets the distances and reports false if the state was on.
 */
package com.dynatrace.android.internal.api.recyclerview.interceptor

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Class that will track the RecyclerView overscrolling based on the rawX and rawY that are provided
 * during the movement of the touch-event.
 *
 * Intercepting the touch-events is required to determine whether the RecyclerView is pulled past
 * its edges, as it will provide the latest overscroll state to the callback provided.
 */
internal class OverscrollItemTouchListener(
    private val view: RecyclerView,
    private val onOverscrollStateChanged: (Boolean) -> Unit,
) : RecyclerView.OnItemTouchListener {

    /**
     * Raw screen position of the previous event, so each move yields the delta since the last one.
     */
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    private var isTracking: Boolean = false

    /**
     * Distance dragged against a blocked edge on each axis; it drops back to 0 on any move that
     * does not push into an edge.
     */
    private var overscrollDistanceX: Float = 0f
    private var overscrollDistanceY: Float = 0f
    private var isCurrentlyOverScrolling: Boolean = false

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }

    /**
     * Returns false so the RecyclerView keeps handling scrolling itself; this listener only
     * observes, which is why onTouchEvent does nothing.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        handleTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }

    private fun handleTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.rawX
                lastTouchY = event.rawY
                isTracking = true
                overscrollDistanceX = 0f
                overscrollDistanceY = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // A move arriving while not tracking starts tracking from this position instead of
                // computing a delta from stale coordinates.
                if (!isTracking) {
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                    isTracking = true
                    overscrollDistanceX = 0f
                    overscrollDistanceY = 0f
                } else {
                    val deltaX = event.rawX - lastTouchX
                    val deltaY = event.rawY - lastTouchY
                    detectOverscroll(deltaX, deltaY)
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTracking = false
                if (isCurrentlyOverScrolling) {
                    setOverscrollState(false)
                }
                overscrollDistanceX = 0f
                overscrollDistanceY = 0f
            }
        }
    }

    private fun detectOverscroll(deltaX: Float, deltaY: Float) {
        // Vertical edges
        if (deltaY > 0f && !view.canScrollVertically(-1)) {
            // A positive deltaY means the finger moves down while the list cannot scroll further
            // up, so the pull is past the top edge.
            overscrollDistanceY += deltaY
        } else if (deltaY < 0f && !view.canScrollVertically(1)) {
            overscrollDistanceY += kotlin.math.abs(deltaY)
        } else {
            overscrollDistanceY = 0f
        }
        // Horizontal edges
        if (deltaX > 0f && !view.canScrollHorizontally(-1)) {
            overscrollDistanceX += deltaX
        } else if (deltaX < 0f && !view.canScrollHorizontally(1)) {
            overscrollDistanceX += kotlin.math.abs(deltaX)
        } else {
            overscrollDistanceX = 0f
        }

        // coerceAtLeast(1) keeps the divisor non-zero before layout. With a height of 1000 and a
        // threshold of 0.01, more than 10 px of accumulated pull switches the state on.
        val viewHeight = view.height.coerceAtLeast(1)
        val viewWidth = view.width.coerceAtLeast(1)
        val normalizedY = overscrollDistanceY / viewHeight
        val normalizedX = overscrollDistanceX / viewWidth

        val isOverscrolling = normalizedY > OVERSCROLL_THRESHOLD || normalizedX > OVERSCROLL_THRESHOLD

        // Only transitions are reported, so repeated moves in the same state do not invoke the
        // callback again.
        if (isOverscrolling != isCurrentlyOverScrolling) {
            setOverscrollState(isOverscrolling)
        }
    }

    private fun setOverscrollState(overScrolling: Boolean) {
        isCurrentlyOverScrolling = overScrolling
        onOverscrollStateChanged.invoke(overScrolling)
    }

    private companion object {
        const val OVERSCROLL_THRESHOLD = 0.01f
    }
}
