/*
 * Tracks one gesture as an ordered list of checkpoints, and the last checkpoint sets the end time.
 * It starts with no screenshot, and a checkpoint must be added before endTime is read.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

internal class GestureEvent(
        id: String = UUID.randomUUID().toString(),
        startTime: Date = Date()
) : Event(id, startTime, null, 0L), Durable {
    override val type: EventType = EventType.GESTURE

    private val _checkpoints = mutableListOf<Checkpoint>()
    /**
     * A read-only view over the same mutable list, so later additions show through.
     */
    val checkpoints: List<Checkpoint> = _checkpoints

    fun addCheckpoint(checkpoint: Checkpoint) {
        _checkpoints.add(checkpoint)
    }

    fun removeCheckpoint(checkpoint: Checkpoint) {
        _checkpoints.remove(checkpoint)
    }

    override val endTime: Date
        get() {
            val lastCheckpoint = _checkpoints.last()
            return Date(this.startTime.time + lastCheckpoint.elapsedTime)
        }

}
