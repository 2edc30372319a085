package com.dynatrace.android.sessionreplay.tracking.listeners

import android.view.KeyEvent.ACTION_UP as KEYCODE_ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import com.dynatrace.android.sessionreplay.tracking.model.CheckpointMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIKeyEvent
import com.dynatrace.android.sessionreplay.tracking.model.UIMotionEvent
import com.dynatrace.android.sessionreplay.tracking.trackers.GestureTracker
import com.dynatrace.android.sessionreplay.tracking.trackers.NavigationTracker
import com.dynatrace.android.sessionreplay.tracking.trackers.TouchTracker
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory
import java.util.Date
import kotlin.math.pow
import kotlin.math.sqrt

open class WindowTracker(private val trackerFactory: TrackerFactory) {

    companion object {
        const val MINIMUM_DISTANCE = 50
    }

    /**
     * Keyed by pointer id rather than index, because a pointer's index can shift between events
     * while its id stays fixed.
     */
    private val pointers = mutableMapOf<Int, Pointer>()

    internal fun processKey(event: UIKeyEvent) {
        // Only the release of BACK is reported, so one press yields one BACK event; the key-down
        // and every other key are ignored.
        when (event.keyCode to event.action) {
            KEYCODE_BACK to KEYCODE_ACTION_UP -> {
                trackerFactory.getNavigationTracker()
                    ?.trackNavigationEvent(NavigationTracker.NavigationType.BACK)
            }
            else -> { /* not interested, do nothing */
            }
        }
    }

    /**
     * Method used to process MotionEvents to be tracked as Touches, singular or multi- finger Gestures.
     * In Android, when a Touch/Gesture occurs, the following events are generated:
     * - ACTION_DOWN
     * - ACTION_MOVE (optional, can be generated multiple times)
     * - ACTION_UP
     * These Motion events can be monitored through the Window#Callback#dispatchTouchEvent(MotionEvent) method.
     * Since touch gestures can include more than one pointer/finger, the MotionEvents can describe different pointers.
     * It also means that at the same time the application can process more than one MotionEvent, each related to a different
     * pointer/finger.
     * Here follows a sample of how the ACTION types listed before are received in the case of a single pointer motion:
     *
     * | #Pointers = 1 | ACTION      | Pointer ID |
     * |:-------------:|:-----------:|:----------:|
     * | MotionEvent 1 | ACTION_DOWN | 0          |
     * | MotionEvent 2 | ACTION_MOVE | 0          |
     * | MotionEvent 3 | ACTION_UP   | 0          |
     *
     * For multiple different pointer IDs:
     *
     * | #Pointers = 1 | ACTION      | Pointer ID |
     * |:-------------:|:-----------:|------------|
     * | MotionEvent 1 | ACTION_DOWN | 0          |
     * | MotionEvent 2 | ACTION_MOVE | 0          |
     * | MotionEvent 3 | ACTION_DOWN | 1          |
     * | MotionEvent 4 | ACTION_MOVE | 1          |
     * | MotionEvent 5 | ACTION_MOVE | 0          |
     * | MotionEvent 6 | ACTION_UP   | 1          |
     * | MotionEvent 7 | ACTION_UP   | 0          |
     *
     * How can we track the entire gesture details in this flow? The general idea is to keep in a map the pointerId and
     * corresponding pointer's data (e.g. checkpoints, duration), to be able to capture all the Move coordinates associated
     * to a specific pointer/finger, within its own ACTION_DOWN and ACTION_UP flow.
     * The tracker creates a Pointer when an ACTION_DOWN occurs and inserts it into the `pointers` map with the pointerId as key.
     * When an ACTION_UP is received, the pointer is finally processed and tracked as either a Touch (if only one checkpoint is collected),
     * or a Gesture.
     * An ACTION_MOVE event can describe several pointers; each pointer whose position differs from its historical position
     * gets its move processed.
     */
    internal fun processTouch(event: UIMotionEvent) {
        // For ACTION_MOVE the index and id are unused; actionMove walks every pointer itself.
        val currentPointerIndex: Int = event.actionIndex
        val currentPointerId = event.getPointerId(currentPointerIndex)
        when (event.actionMasked) {
            ACTION_DOWN, ACTION_POINTER_DOWN -> actionDown(
                event,
                currentPointerIndex,
                currentPointerId
            )
            ACTION_MOVE -> actionMove(event)
            // ACTION_UP ends the whole gesture, so the map is emptied even if some POINTER_UP was
            // never seen.
            ACTION_UP -> {
                actionUp(event, currentPointerIndex, currentPointerId)
                pointers.clear()
            }
            // Removal follows actionUp because actionUp still needs the pointer's checkpoints.
            ACTION_POINTER_UP -> {
                actionUp(event, currentPointerIndex, currentPointerId)
                pointers.remove(currentPointerId)
            }
        }
    }

    private fun actionDown(event: UIMotionEvent, pointerIndex: Int, currentPointerId: Int) {
        val firstCheckpoint = CheckpointMetadata(
            Date().time,
            event.getX(pointerIndex).toInt(),
            event.getY(pointerIndex).toInt()
        )
        val newPointer = Pointer(firstCheckpoint)
        // A repeated down with the same id replaces the earlier pointer and discards its
        // checkpoints.
        pointers[currentPointerId] = newPointer
    }

    private fun actionMove(event: UIMotionEvent) {
        for (index in 0 until event.pointerCount) {
            // A move without history samples is skipped. Otherwise a pointer counts only if it
            // moved since its historical sample.
            if (event.historySize > 0) {
                val x = event.getX(index).toInt()
                val oldX = event.getHistoricalX(index).toInt()
                val y = event.getY(index).toInt()
                val oldY = event.getHistoricalY(index).toInt()
                if (x != oldX || y != oldY) {
                    // Ids with no recorded down are ignored.
                    pointers[event.getPointerId(index)]?.processMoveEvent(event, index)
                }
            }
        }
    }

    private fun actionUp(event: UIMotionEvent, pointerIndex: Int, currentPointerId: Int) {
        // An up for an untracked id reports nothing.
        val pointer = pointers[currentPointerId] ?: return

        pointer.checkpoints.add(
            CheckpointMetadata(
                Date().time,
                event.getX(pointerIndex).toInt(),
                event.getY(pointerIndex).toInt()
            )
        )
        // The first checkpoint comes from the down and one from this up. Exactly 2 means no move
        // passed the distance threshold, so it is a touch; 3 or more is a gesture.
        if (pointer.checkpoints.size == 2) {
            // The timestamp comes from the event clock, but duration comes from the wall-clock
            // checkpoint times.
            trackerFactory.getTouchTracker()?.trackTouch(
                event.eventTime,
                pointer.duration,
                event.getX(pointerIndex).toInt(),
                event.getY(pointerIndex).toInt()
            )
        } else {
            trackerFactory.getGestureTracker()?.trackGesture(pointer.checkpoints)
        }
    }

    private inner class Pointer(firstCheckpoint: CheckpointMetadata) {
        internal var checkpoints: MutableList<CheckpointMetadata> = mutableListOf()

        /**
         * This is never empty, since init adds the first checkpoint. Value is in milliseconds from
         * the first to the last checkpoint.
         */
        internal val duration: Long
            get() = checkpoints.last().time - checkpoints.first().time

        /**
         * MINIMUM_DISTANCE is the threshold value which is used to define whether the
         * current checkpoint should be tracked or not based on the distance from the previous checkpoint.
         * If the distance between the two checkpoints is lower than the threshold, the current checkpoint
         * is skipped and the method return.
         */
        private val minimumDistanceThreshold = MINIMUM_DISTANCE

        init {
            checkpoints.add(firstCheckpoint)
        }

        internal fun processMoveEvent(event: UIMotionEvent, pointerIndex: Int) {
            val x = event.getX(pointerIndex)
            val y = event.getY(pointerIndex)
            if (shouldTrackCurrentCheckpoint(x, y)) {
                // The distance check uses float coordinates, but the stored checkpoint truncates
                // them to Int.
                val checkpoint = CheckpointMetadata(Date().time, x.toInt(), y.toInt())
                checkpoints.add(checkpoint)
            }
        }

        private fun shouldTrackCurrentCheckpoint(x: Float, y: Float): Boolean {
            val previousCheckpoint = checkpoints.last()
            val distance = calculateDistance(previousCheckpoint, x, y)
            // The distance is measured from the last kept checkpoint, so slow drags accumulate
            // until they reach the threshold. Example: from (0,0), (30,40) gives 50 and is kept;
            // (30,39) gives about 49.2 and is skipped.
            return distance >= minimumDistanceThreshold
        }

        private fun calculateDistance(
            previousCheckpoint: CheckpointMetadata,
            x: Float,
            y: Float
        ) = sqrt((previousCheckpoint.x - x).toDouble().pow(2.0) + (previousCheckpoint.y - y).toDouble().pow(2.0))
    }
}
