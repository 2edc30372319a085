/*
 * Records a touch at (x, y) with a duration, and never carries a screenshot.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

internal class TouchEvent (
    val duration: Long,
    val x : Int,
    val y : Int,
    val systemTime: Long,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date()
): Event(id, startTime, null, 0L), Durable {
    /**
     * Starts out false and is set afterwards to flag the tap as a rage tap.
     */
    var isRageTap: Boolean = false
    override val type: EventType = EventType.TOUCH
    /**
     * Worked out on every read, e.g. a start of 1000 ms plus a duration of 250 gives 1250 ms.
     */
    override val endTime: Date get() = Date(startTime.time + duration)
}
