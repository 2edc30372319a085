package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * Touch listener that tracks overscroll direction and distance.
 * Overscroll is detected when a scroll is initiated at an edge and direction is checked against it
 */
class OverscrollTouchListener(
    private val view: View,
    private val threshold: Float = DEFAULT_OVERSCROLL_THRESHOLD,
    private val onOverscrollStateChanged: (Boolean) -> Unit,
) : View.OnTouchListener {
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f
    private var isTracking = false
    private var overscrollDistanceX = 0f
    private var overscrollDistanceY = 0f
    private var isCurrentlyOverScrolling = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.rawX
                lastTouchY = event.rawY
                isTracking = true
                overscrollDistanceX = 0f
                overscrollDistanceY = 0f
            }

            MotionEvent.ACTION_MOVE -> {
                // A move with no tracked down starts tracking here, so the first delta is measured
                // from this event and not from a stale position.
                if (!isTracking) {
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                    isTracking = true
                    overscrollDistanceX = 0f
                    overscrollDistanceY = 0f
                } else {
                    // Raw coordinates are screen-relative, so the deltas do not shift when the
                    // view itself moves under the finger.
                    val deltaX = event.rawX - lastTouchX
                    val deltaY = event.rawY - lastTouchY
                    detectOverscroll(deltaX, deltaY)
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isTracking = false
                // The false state is reported only after true was reported, so callbacks always
                // arrive as true/false pairs.
                if (isCurrentlyOverScrolling) {
                    setOverscrollState(false)
                }
                overscrollDistanceX = 0f
                overscrollDistanceY = 0f
            }
        }
        // Returning false leaves the event to the view's own handling; this listener only
        // observes.
        return false
    }

    private fun detectOverscroll(deltaX: Float, deltaY: Float) {
        // Vertical overscroll detection
        when {
            // At the top, trying to scroll up (drag finger down)
            deltaY > 0 && !view.canScrollVertically(-1) -> {
                overscrollDistanceY += deltaY
            }
            // At the bottom, trying to scroll down (drag finger up)
            deltaY < 0 && !view.canScrollVertically(1) -> {
                overscrollDistanceY += abs(deltaY)
            }
            else -> {
                // Any move that is not toward a blocked edge clears the total, so only an unbroken
                // drag against the edge counts.
                overscrollDistanceY = 0f
            }
        }
        // Horizontal overscroll detection
        when {
            // At the left edge, trying to scroll left (drag finger right)
            deltaX > 0 && !view.canScrollHorizontally(-1) -> {
                overscrollDistanceX += deltaX
            }
            // At the right edge, trying to scroll right (drag finger left)
            deltaX < 0 && !view.canScrollHorizontally(1) -> {
                overscrollDistanceX += abs(deltaX)
            }
            else -> {
                overscrollDistanceX = 0f
            }
        }
        // Before layout the size can be zero; clamping to 1 avoids dividing by zero. With a height
        // of 2000 and a threshold of 0.01, more than 20 px of drag at the edge is needed.
        val viewHeight = view.height.coerceAtLeast(1)
        val viewWidth = view.width.coerceAtLeast(1)
        val normalizedY = overscrollDistanceY / viewHeight
        val normalizedX = overscrollDistanceX / viewWidth
        val isOverscrolling = normalizedY > threshold || normalizedX > threshold
        // The callback fires only on changes, not on every move.
        if (isOverscrolling != isCurrentlyOverScrolling) {
            setOverscrollState(isOverscrolling)
        }
    }

    private fun setOverscrollState(isOverscrolling: Boolean) {
        isCurrentlyOverScrolling = isOverscrolling
        onOverscrollStateChanged(isOverscrolling)
    }

    companion object {
        private const val DEFAULT_OVERSCROLL_THRESHOLD = 0.01f
    }
}
