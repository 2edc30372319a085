/*
 * Wraps a MotionEvent, passing scalar properties straight through and guarding every per-pointer
 * lookup with an index range check. An out-of-range index yields 0.0f for coordinates and -1 for
 * the pointer id instead of reaching MotionEvent.
 */
package com.dynatrace.android.sessionreplay.tracking.model

import android.view.MotionEvent

internal class UIMotionEvent(val event: MotionEvent) {

    val actionIndex: Int
        get() = event.actionIndex

    val actionMasked: Int
        get() = event.actionMasked

    val eventTime: Long
        get() = event.eventTime

    val historySize: Int
        get() = event.historySize

    val pointerCount: Int
        get() = event.pointerCount

    val rawX: Float
        get() = event.rawX

    val rawY: Float
        get() = event.rawY

    /**
     * For example, with pointerCount 2, index 1 reads the second pointer's x, while index 2 or -1
     * returns 0.0f.
     */
    fun getX(pointerIndex: Int): Float =
        if (isValidPointerIndex(pointerIndex)) {
            event.getX(pointerIndex)
        } else {
            0.0f
        }

    fun getY(pointerIndex: Int): Float =
        if (isValidPointerIndex(pointerIndex)) {
            event.getY(pointerIndex)
        } else {
            0.0f
        }

    /**
     * Returns the pointer's oldest batched sample, at history position 0.
     */
    fun getHistoricalX(pointerIndex: Int): Float =
        if (isValidPointerIndex(pointerIndex)) {
            event.getHistoricalX(pointerIndex, 0)
        } else {
            0.0f
        }

    fun getHistoricalY(pointerIndex: Int): Float =
        if (isValidPointerIndex(pointerIndex)) {
            event.getHistoricalY(pointerIndex, 0)
        } else {
            0.0f
        }

    /**
     * -1 stands apart from real pointer ids, which MotionEvent keeps non-negative.
     */
    fun getPointerId(pointerIndex: Int): Int =
        if (isValidPointerIndex(pointerIndex)) {
            event.getPointerId(pointerIndex)
        } else {
            -1
        }

    // MotionEvent getX methods can crash when the index is out of bounds
    // We need this method to check validity of the pointer index
    private fun isValidPointerIndex(pointerIndex: Int): Boolean =
        pointerIndex >= 0 && pointerIndex < event.pointerCount
}
