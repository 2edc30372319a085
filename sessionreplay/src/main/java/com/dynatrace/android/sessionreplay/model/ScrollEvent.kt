/*
 * A scroll position as an Event; all other constructor values go unchanged to the base class.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class ScrollEvent(
    val x: Int,
    val y: Int,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uiMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uiMetadata){

    override val type = EventType.SCROLL

    /**
     * Omits the base-class fields, such as the id and start time.
     */
    override fun toString(): String {
        return "ScrollEvent(x=$x, y=$y, type=$type)"
    }
}
