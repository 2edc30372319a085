/*
 * A freely named event; positional callers pass name second, after id. name is not used by equals,
 * hashCode or toString.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class GenericEvent(
        id: String = UUID.randomUUID().toString(),
        val name: String,
        startTime: Date = Date(),
        screenshotId: String? = null,
        screenshotSize: Long = 0L,
        uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type: EventType = EventType.GENERIC
}
