/*
 * Turns a stream of touch events into an on/off overscroll signal for one view. A gesture starts
 * on down, or on the first move if no down was seen. Each move adds the finger's travel, taken
 * from raw screen coordinates, toward an edge the view cannot scroll past, per axis. Once either
 * axis's total exceeds threshold times the view's size on that axis, the state turns on. It turns
 * off when the totals fall back or the gesture ends. onStateChanged fires only on actual changes.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Tracks real overscroll gestures by analyzing touch events.
 *
 * Filters out false scroll end events by detecting actual overscroll movements:
 * - User pulls content beyond top/bottom boundaries
 * - User attempts to scroll when content can't scroll further
 *
 * Usage:
 * ```kotlin
 * tracker.onTouch(event)  // In onTouchEvent override
 *
 * // Listen to state changes with callback
 * val tracker = OverscrollGestureTracker(view, threshold = 0.02f) { isActive ->
 *     if (isActive) {
 *         // Overscroll started
 *     } else {
 *         // Overscroll ended
 *     }
 * }
 * ```
 *
 * **Threshold guidelines:**
 * - `0.01f` (1%) - Very sensitive, responds to subtle overscroll immediately
 * - `0.02f` (2%) - Balanced, requires meaningful overscroll to detect
 *
 * Call [onTouch] from the parent view's onTouchEvent methods to track overscroll gestures.
 *
 * @param view The view being tracked for overscroll
 * @param threshold The minimum overscroll threshold as a percentage of view height/width.
 *                  For example, 0.01f means 1% of the view's height for vertical overscroll.
 * @param onStateChanged Callback invoked when overscroll state changes (active/inactive)
 */
class OverscrollGestureTracker(
    private val view: View,
    private val threshold: Float = DEFAULT_OVERSCROLL_THRESHOLD,
    private val onStateChanged: (Boolean) -> Unit
) {
    /**
     * Raw screen position from the previous event, used to compute each move's delta.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * False between gestures, so a move without a preceding down starts a new gesture instead of
     * computing a delta from stale coordinates.
     */
    private var isTracking = false
    /**
     * Accumulated pull, in pixels, toward an edge on each axis; reset at the start and end of
     * every gesture.
     */
    private var overscrollDistanceX = 0f
    private var overscrollDistanceY = 0f
    /**
     * Last state reported through onStateChanged, so repeated equal results are not reported
     * again.
     */
    private var isCurrentlyOverScrolling = false

    /**
     * Process a touch event to track overscroll state.
     * Call this from your parent view's onTouchEvent or dispatchTouchEvent methods.
     */
    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startTracking(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isTracking) {
                    startTracking(event)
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
                    // The off state is reported on release or cancel only if it was on, so a
                    // gesture that never passed the threshold produces no callback.
                    setState(false)
                }
                overscrollDistanceX = 0f
                overscrollDistanceY = 0f
            }
        }
    }

    private fun startTracking(event: MotionEvent) {
        lastTouchX = event.rawX
        lastTouchY = event.rawY
        isTracking = true
        overscrollDistanceX = 0f
        overscrollDistanceY = 0f
    }

    private fun detectOverscroll(deltaX: Float, deltaY: Float) {
        // Get the view height/width for percentage-based threshold calculation
        val viewHeight = view.height.coerceAtLeast(1)
        // Clamped to 1 so a view that has not been laid out does not divide by zero below.
        val viewWidth = view.width.coerceAtLeast(1)

        // Any move that is away from a blocked edge, or has no travel on this axis, resets the
        // total. A pull must therefore be continuous to build up.
        overscrollDistanceY = if (deltaY > 0 && !view.canScrollVertically(-1)) {
            // Pulling down when at top
            overscrollDistanceY + deltaY
        } else if (deltaY < 0 && !view.canScrollVertically(1)) {
            // Pulling up when at bottom
            overscrollDistanceY + abs(deltaY)
        } else {
            0f
        }

        overscrollDistanceX = if (deltaX > 0 && !view.canScrollHorizontally(-1)) {
            // Pulling right when at left edge
            overscrollDistanceX + deltaX
        } else if (deltaX < 0 && !view.canScrollHorizontally(1)) {
            // Pulling left when at right edge
            overscrollDistanceX + abs(deltaX)
        } else {
            0f
        }

        // Check if we've exceeded the overscroll threshold (as percentage of view dimensions)
        val verticalPercentage = overscrollDistanceY / viewHeight
        val horizontalPercentage = overscrollDistanceX / viewWidth
        // With the default threshold and a 1000 px tall view, the pull must exceed 10 px: moves of
        // 6 and 5 px down at the top total 11, and 11 / 1000 = 0.011 turns the state on. Either
        // axis alone is enough.
        val isOverScrollingNow = verticalPercentage > threshold || horizontalPercentage > threshold
        // Check if the overscroll state has changed
        if (isOverScrollingNow != isCurrentlyOverScrolling) {
            setState(isOverScrollingNow)
        }
    }

    /**
     * Updating the field before the callback means any state read inside onStateChanged already
     * sees the new value.
     */
    private fun setState(newState: Boolean) {
        isCurrentlyOverScrolling = newState
        onStateChanged(isCurrentlyOverScrolling)
    }

    private companion object {
        const val DEFAULT_OVERSCROLL_THRESHOLD = 0.01f
    }
}
