/*
 * Turns a popup's motion events into touch and gesture reports for the tracking observer. A down
 * event stores a Pointer, keyed by pointer id, holding a first checkpoint with screen coordinates
 * and wall-clock time. Move events add checkpoints to tracked pointers that have moved far enough.
 * An up event adds a final checkpoint and reports either a touch or a gesture. The pointers map is
 * the only shared state; entries are removed after the up event's report is sent, never before.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.MotionEvent
import com.dynatrace.android.sessionreplay.tracking.model.CheckpointMetadata
import com.dynatrace.android.sessionreplay.tracking.model.GestureMetadata
import com.dynatrace.android.sessionreplay.tracking.model.TouchMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIMotionEvent
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import java.util.Date
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Processes touch events, plus it manages (detect, save, and track duration & checkpoints) pointers/touch events.
 */
internal class PopupGestureTracker(private val trackingObserver: TrackingObserver) {

    /**
     * Holds the pointers that are currently down, keyed by Android pointer id; an entry lives from
     * its down event until its up event.
     */
    private val pointers = mutableMapOf<Int, Pointer>()

    internal fun trackTouch(event: UIMotionEvent) {
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)

        if (pointerId == MotionEvent.INVALID_POINTER_ID) {
            // Events without pointer data are ignored
            return
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> actionDown(event, pointerIndex, pointerId)
            MotionEvent.ACTION_UP -> {
                actionUp(event, pointerIndex, pointerId)
                // ACTION_UP ends the whole touch stream, so every remaining pointer is dropped
                // once its report is sent.
                pointers.clear()
            }
            MotionEvent.ACTION_MOVE -> actionMove(event)
            MotionEvent.ACTION_POINTER_DOWN -> actionDown(event, pointerIndex, pointerId)
            MotionEvent.ACTION_POINTER_UP -> {
                actionUp(event, pointerIndex, pointerId)
                // Removal must follow actionUp, which still needs this entry to build its report.
                pointers.remove(pointerId)
            }
        }
    }

    /**
     * Only pointer 0 has raw screen values, so other pointers are shifted by pointer 0's
     * raw-minus-local offset. For example, rawX 300 and getX(0) 100 give an offset of 200, so
     * getX(1) 150 maps to 350.
     */
    private fun getScreenCoordinates(event: UIMotionEvent, pointerIndex: Int): Pair<Int, Int> {
        return if (pointerIndex == 0) {
            Pair(event.rawX.toInt(), event.rawY.toInt())
        } else {
            val xOffset = event.rawX - event.getX(0)
            val yOffset = event.rawY - event.getY(0)
            val newScreenX = xOffset + event.getX(pointerIndex)
            val newScreenY = yOffset + event.getY(pointerIndex)
            Pair(newScreenX.toInt(), newScreenY.toInt())
        }
    }

    /**
     * Applies the same offset, taken from the current sample of pointer 0, to the historical
     * position.
     */
    private fun getHistoricalScreenCoordinates(event: UIMotionEvent, pointerIndex: Int): Pair<Int, Int> {
        val xOffset = event.rawX - event.getX(0)
        val yOffset = event.rawY - event.getY(0)
        val newScreenX = xOffset + event.getHistoricalX(pointerIndex)
        val newScreenY = yOffset + event.getHistoricalY(pointerIndex)
        return Pair(newScreenX.toInt(), newScreenY.toInt())
    }

    /**
     * A repeated down for the same id replaces the earlier pointer and its checkpoints.
     */
    private fun actionDown(event: UIMotionEvent, pointerIndex: Int, eventPointerId: Int) {
        val screenCoords = getScreenCoordinates(event, pointerIndex)

        val checkpoint = CheckpointMetadata(
            time = Date().time,
            x = screenCoords.first,
            y = screenCoords.second
        )

        val pointer = Pointer(checkpoint)
        pointers[eventPointerId] = pointer
    }

    private fun actionMove(event: UIMotionEvent) {
        val pointerCountRange = 0 until event.pointerCount
        // A move event carries every active pointer, so each one is checked.
        for (pointerIndex in pointerCountRange) {
            // Move events without history are skipped. A pointer is processed only if its current
            // screen position differs from its historical one.
            if (event.historySize > 0) {
                val (x, y) = getScreenCoordinates(event, pointerIndex)
                val (historicalX, historicalY) = getHistoricalScreenCoordinates(event, pointerIndex)
                if (x != historicalX || y != historicalY) {
                    // Pointer ids with no recorded down event are ignored.
                    pointers[event.getPointerId(pointerIndex)]
                        ?.processMoveEvent(event, pointerIndex)
                }
            }
        }
    }

    private fun actionUp(event: UIMotionEvent, pointerIndex: Int, eventPointerId: Int) {
        // An up event for a pointer never seen going down reports nothing.
        val pointer = pointers[eventPointerId] ?: return

        val screenCoords = getScreenCoordinates(event, pointerIndex)
        val checkpoint = CheckpointMetadata(
            time = Date().time,
            x = screenCoords.first,
            y = screenCoords.second
        )
        pointer.checkpoints.add(checkpoint)

        // Two checkpoints means the pointer went down and up with no recorded move, so it counts
        // as a touch. The start is the current time minus the duration; with a duration of 120 ms,
        // the start is 120 ms before now.
        if (pointer.checkpoints.size == 2) {
            val start = Date(Date().time - pointer.getDuration())
            trackingObserver.onTouch(
                start,
                event.eventTime,
                TouchMetadata(
                    duration = pointer.getDuration(),
                    x = screenCoords.first,
                    y = screenCoords.second
                )
            )
        } else {
            // Three or more checkpoints form a gesture, which starts at the first checkpoint's
            // time.
            trackingObserver.onGesture(
                Date(pointer.checkpoints.first().time),
                GestureMetadata(pointer.checkpoints)
            )
        }
    }

    /**
     * An inner class, so it can reuse the outer coordinate conversion. It always holds at least
     * its first checkpoint.
     */
    private inner class Pointer(firstCheckpoint: CheckpointMetadata) {
        private val minimumDistanceThreshold = MINIMUM_DISTANCE
        var checkpoints: MutableList<CheckpointMetadata> = mutableListOf()

        /**
         * Gives 0 while only the down checkpoint exists.
         */
        fun getDuration(): Long = checkpoints.last().time - checkpoints.first().time

        init {
            checkpoints.add(firstCheckpoint)
        }

        fun processMoveEvent(event: UIMotionEvent, pointerIndex: Int) {
            val screenCoords = getScreenCoordinates(event, pointerIndex)
            val posX = screenCoords.first
            val posY = screenCoords.second

            // The new point is compared with the last kept checkpoint, not the previous event.
            // From (100,100), a point at (130,140) is exactly 50 away and is kept, while
            // (120,130), about 36 away, is dropped.
            if (shouldTrackCurrentCheckpoint(posX.toFloat(), posY.toFloat())) {
                val newCheckpoint = CheckpointMetadata(
                    time = Date().time,
                    x = posX,
                    y = posY
                )
                checkpoints.add(newCheckpoint)
            }
        }

        private fun shouldTrackCurrentCheckpoint(posX: Float, posY: Float): Boolean {
            val distance = calculateDistance(checkpoints.last(), posX, posY)
            return distance >= minimumDistanceThreshold
        }

        private fun calculateDistance(previousCheckpoint: CheckpointMetadata, posX: Float, posY: Float): Double {
            return sqrt(((previousCheckpoint.x - posX).toDouble().pow(2)) + ((previousCheckpoint.y - posY).toDouble().pow(2)))
        }
    }

    companion object {
        /**
         * The minimum straight-line distance, in screen coordinate units, between consecutive
         * stored checkpoints.
         */
        const val MINIMUM_DISTANCE = 50
    }
}
