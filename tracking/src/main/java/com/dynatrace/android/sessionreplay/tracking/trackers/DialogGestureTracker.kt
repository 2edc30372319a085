/*
 * Turns raw multi-touch events into touch or gesture reports for a TrackingObserver. trackTouch
 * dispatches each event by action: a down opens a Pointer keyed by pointer id, moves add
 * checkpoints to every known pointer that has moved at least MINIMUM_DISTANCE since its last
 * checkpoint, and an up closes the pointer. On close, a pointer holding only its down and up
 * checkpoints is reported as a touch, and any other pointer as a gesture. Pointer state lives in
 * the shared map and is dropped after the report.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.MotionEvent.INVALID_POINTER_ID
import com.dynatrace.android.sessionreplay.tracking.model.CheckpointMetadata
import com.dynatrace.android.sessionreplay.tracking.model.GestureMetadata
import com.dynatrace.android.sessionreplay.tracking.model.TouchMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIMotionEvent
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import java.util.Date
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * track dialog gesture with this logic:
 * ACTION_DOWN > create new pointer object that will track all actions of the pointer until ACTION_UP (checkpoints, duration, distance etc).
 * ACTION_MOVE > if the moving pointer is inside the MINIMUM_DISTANCE threshold we do nothing, otherwise the moving pointer creates a checkpoint.
 * ACTION_UP or ACTION_POINTER_UP > we track the pointer action/gesture:
 *      - if the moving pointer creates 2 checkpoints, we track it as a touch,
 *      - otherwise as gesture
 */
internal class DialogGestureTracker(private val trackingObserver: TrackingObserver) {

    /**
     * Pointers that are down but not yet lifted, keyed by the event's pointer id; a repeated down
     * for the same id replaces the older entry.
     */
    private val pointers: MutableMap<Int, Pointer> = mutableMapOf()

    internal fun trackTouch(event: UIMotionEvent) {
        val currentIndex = event.actionIndex
        val currentId = event.getPointerId(currentIndex)

        // Events without a valid pointer id are ignored, so no pointer state is created or closed
        // for them.
        if (currentId == INVALID_POINTER_ID) return

        when (event.actionMasked) {
            ACTION_DOWN, ACTION_POINTER_DOWN -> actionDown(event, currentIndex, currentId)
            ACTION_MOVE -> actionMove(event)
            // actionUp reports before removal; only the lifted pointer is dropped, so the other
            // fingers keep their checkpoints.
            ACTION_POINTER_UP -> actionUp(event, currentIndex, currentId).also { pointers.remove(currentId) }
            // The last finger lifting clears any leftover entries, so a missed pointer-up cannot
            // leak into the next gesture.
            ACTION_UP -> actionUp(event, currentIndex, currentId).also { pointers.clear() }
            else -> return
        }
    }

    // ACTION_DOWN
    private fun actionDown(event: UIMotionEvent, currentIndex: Int, currentId: Int) {
        // The first checkpoint uses wall-clock time and truncated integer coordinates, the same
        // format as all later checkpoints.
        Pointer(
            firstCheckpoint = CheckpointMetadata(
                time = Date().time,
                x = event.getX(currentIndex).toInt(),
                y = event.getY(currentIndex).toInt(),
            ),
        ).also { pointers[currentId] = it }
    }

    // ACTION_MOVE - history of all the points we passed through
    private fun actionMove(event: UIMotionEvent) {
        val pointerUpdateCount = event.pointerCount
        for (i in 0 until pointerUpdateCount) {
            // Move events without history are skipped, as is a pointer whose integer position
            // equals its historical one.
            if (event.historySize > 0) { // size of the history
                val sameX = event.getX(i).toInt() == event.getHistoricalX(i).toInt()
                val sameY = event.getY(i).toInt() == event.getHistoricalY(i).toInt()
                if (sameX && sameY) continue // it's the same point
                // Moves from ids that never had a down are skipped.
                val pointer = pointers[event.getPointerId(i)] ?: continue
                pointer.processMoveEvent(event, i)
            }
        }
    }

    // ACTION_UP/ACTION_POINTER_UP
    private fun actionUp(event: UIMotionEvent, currentIndex: Int, currentId: Int) {
        val pointer = pointers[currentId] ?: return
        pointer.checkpoints.add(
            CheckpointMetadata(
                time = Date().time,
                x = event.getX(currentIndex).toInt(),
                y = event.getY(currentIndex).toInt(),
            ),
        )

        // Two checkpoints means no move crossed the threshold. For example, a down at 1000 ms and
        // an up at 1180 ms give a 180 ms touch.
        if (pointer.checkpoints.size == 2) {
            // Touch
            trackingObserver.onTouch(
                Date(Date().time - pointer.duration), // start time derived from the pointer's duration
                event.eventTime,
                TouchMetadata(
                    duration = pointer.duration,
                    x = event.getX(currentIndex).toInt(),
                    y = event.getY(currentIndex).toInt(),
                ),
            )
        } else {
            // Gesture
            trackingObserver.onGesture(
                Date(pointer.checkpoints.first().time),
                GestureMetadata(pointer.checkpoints),
            )
        }
    }

    companion object {
        const val MINIMUM_DISTANCE = 50
    }

    private class Pointer(firstCheckpoint: CheckpointMetadata) {
        private val minimumDistanceThreshold: Int = MINIMUM_DISTANCE

        var checkpoints: MutableList<CheckpointMetadata> = mutableListOf(firstCheckpoint)

        /**
         * Time from the down checkpoint to the newest checkpoint; after actionUp this is the full
         * press length.
         */
        val duration: Long
            get() = checkpoints.last().time - checkpoints.first().time

        fun processMoveEvent(event: UIMotionEvent, pointerIndex: Int) {
            val currentX = event.getX(pointerIndex)
            val currentY = event.getY(pointerIndex)
            if (!shouldTrackCurrentCheckpoint(currentX, currentY)) return
            val checkpoint = CheckpointMetadata(
                time = Date().time,
                x = currentX.toInt(),
                y = currentY.toInt(),
            )
            checkpoints.add(checkpoint)
        }

        private fun shouldTrackCurrentCheckpoint(currentX: Float, currentY: Float): Boolean {
            val lastCheckpoint = checkpoints.last()
            val distance = calculateDistance(lastCheckpoint, currentX, currentY)
            // Distance is measured from the last checkpoint, not from the start. From (100,100), a
            // move to (130,140) is exactly 50 and is recorded, while (130,139) gives about 49.2
            // and is skipped.
            return distance >= minimumDistanceThreshold
        }

        private fun calculateDistance(lastCheckpoint: CheckpointMetadata, currentX: Float, currentY: Float): Double {
            return sqrt((lastCheckpoint.x - currentX).toDouble().pow(2) + (lastCheckpoint.y - currentY).toDouble().pow(2))
        }
    }
}
