/*
 * Turns a window's key and touch events into back-navigation, touch and gesture reports for a
 * TrackingObserver. Touch events are routed by masked action: a down creates a Pointer with a
 * first checkpoint, moves add a checkpoint each time a pointer has travelled at least
 * MINIMUM_DISTANCE from its last one, and an up adds a final checkpoint and reports. Pointers live
 * in a map keyed by pointer id that persists across calls, so nothing is reported for an up unless
 * a down for that id came first. A pointer that ends with only its down and up checkpoints is
 * reported as a touch, and one with more is reported as a gesture carrying the full checkpoint
 * list.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.KeyEvent
import android.view.MotionEvent
import com.dynatrace.android.sessionreplay.tracking.model.CheckpointMetadata
import com.dynatrace.android.sessionreplay.tracking.model.GestureMetadata
import com.dynatrace.android.sessionreplay.tracking.model.TouchMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIKeyEvent
import com.dynatrace.android.sessionreplay.tracking.model.UIMotionEvent
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import java.util.Date
import kotlin.math.pow
import kotlin.math.sqrt

class WindowActionTracker(
    private val trackingObserver: TrackingObserver,
) {

    /**
     * Active pointers are keyed by MotionEvent pointer id rather than index, because a pointer's
     * index can change between events while its id stays fixed.
     */
    private val pointers = mutableMapOf<Int, Pointer>()

    internal fun trackKey(event: UIKeyEvent) {
        // Only a back key release reports navigation; the key press and every other key are
        // ignored.
        when (Pair(event.keyCode, event.action)) {
            Pair(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP) -> trackingObserver.onBackNavigation(Date())
        }
    }

    internal fun trackTouch(event: UIMotionEvent) {
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)
        // Events without a valid id for the action index are dropped before any pointer state
        // changes.
        if (pointerId == MotionEvent.INVALID_POINTER_ID) {
            return
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> actionDown(event, pointerIndex, pointerId)
            MotionEvent.ACTION_POINTER_DOWN -> actionDown(event, pointerIndex, pointerId)
            MotionEvent.ACTION_MOVE -> actionMove(event)
            MotionEvent.ACTION_UP -> {
                actionUp(event, pointerIndex, pointerId)
                // The last finger lifting ends the whole touch sequence, so every remaining
                // pointer is discarded, not just this one.
                pointers.clear()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                actionUp(event, pointerIndex, pointerId)
                // Only the lifted pointer is removed, so the other fingers keep their checkpoints.
                pointers.remove(pointerId)
            }
            else -> {}
        }
    }

    private fun actionDown(event: UIMotionEvent, pointerIndex: Int, pointerId: Int) {
        val pointer = Pointer(
            CheckpointMetadata(
                Date().time,
                event.getX(pointerIndex).toInt(),
                event.getY(pointerIndex).toInt(),
            )
        )
        pointers[pointerId] = pointer
    }

    private fun actionMove(event: UIMotionEvent) {
        val pointerCount = event.pointerCount
        repeat(pointerCount) { pointerIdx ->
            if (event.historySize > 0) {
                val x = event.getX(pointerIdx).toInt()
                val hx = event.getHistoricalX(pointerIdx).toInt()
                val y = event.getY(pointerIdx).toInt()
                val hy = event.getHistoricalY(pointerIdx).toInt()
                // A pointer is passed on only if its position differs from the historical sample.
                // A pointer with no entry in the map is skipped.
                if (x != hx || y != hy) {
                    val pointer = pointers[event.getPointerId(pointerIdx)]
                    pointer?.processMoveEvent(event, pointerIdx)
                }
            }
        }
    }

    private fun actionUp(event: UIMotionEvent, pointerIndex: Int, pointerId: Int) {
        // An up with no recorded down, for example after the map was cleared, reports nothing.
        val pointer = pointers[pointerId] ?: return

        pointer.checkpoints += CheckpointMetadata(
            Date().time,
            event.getX(pointerIndex).toInt(),
            event.getY(pointerIndex).toInt(),
        )

        // Two checkpoints means only the down and this up, because moves shorter than
        // MINIMUM_DISTANCE add none. For example, a down at (100,100), a move to (120,120) of
        // about 28 px, then an up is reported as a touch.
        if (pointer.checkpoints.size == 2) {
            // The start time is back-dated from now by the down-to-up duration instead of being
            // read from the first checkpoint.
            val actionStart = Date(Date().time - pointer.duration)
            trackingObserver.onTouch(
                actionStart,
                event.eventTime,
                TouchMetadata(
                    pointer.duration,
                    event.getX(pointerIndex).toInt(),
                    event.getY(pointerIndex).toInt()
                )
            )
        } else {
            val actionStart = Date(pointer.checkpoints.first().time)
            trackingObserver.onGesture(
                actionStart,
                GestureMetadata(
                    pointer.checkpoints
                )
            )
        }
    }

    private inner class Pointer(
        firstCheckpoint: CheckpointMetadata,
    ) {
        internal var checkpoints: MutableList<CheckpointMetadata> = mutableListOf()

        init {
            checkpoints += firstCheckpoint
        }

        /**
         * Distance is measured from the last kept checkpoint, not from the down point. For
         * example, moving from (100,100) to (130,140) covers exactly 50 px, so that checkpoint is
         * kept.
         */
        private val minimumDistanceThreshold = MINIMUM_DISTANCE

        /**
         * Milliseconds between the first and last checkpoint. This is zero while only the down
         * checkpoint exists.
         */
        internal val duration: Long
            get() = checkpoints.last().time - checkpoints.first().time

        internal fun processMoveEvent(event: UIMotionEvent, pointerIdx: Int) {
            val x = event.getX(pointerIdx)
            val y = event.getY(pointerIdx)
            if (!shouldTrackCurrentCheckpoint(x, y)) {
                return
            }
            val checkpoint = CheckpointMetadata(
                Date().time,
                x.toInt(),
                y.toInt(),
            )
            checkpoints += checkpoint
        }

        private fun shouldTrackCurrentCheckpoint(x: Float, y: Float): Boolean {
            val distance = calculateDistance(checkpoints.last(), x, y)
            return (distance >= minimumDistanceThreshold)
        }

        // Euclidean distance between the previous checkpoint and the given position
        private fun calculateDistance(previousCheckpoint: CheckpointMetadata, x: Float, y: Float): Double {
            return sqrt(
                (previousCheckpoint.x - x).toDouble().pow(2.0) +
                (previousCheckpoint.y - y).toDouble().pow(2.0)
            )
        }
    }

    companion object {
        const val MINIMUM_DISTANCE = 50
    }
}
