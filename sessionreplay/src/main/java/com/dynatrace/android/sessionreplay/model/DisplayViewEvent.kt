/*
 * Models a display-view event; every argument has a default, so a call with no arguments yields a
 * random id, the current time and no screenshot.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class DisplayViewEvent(
        id: String = UUID.randomUUID().toString(),
        startTime: Date = Date(),
        screenshotId: String? = null,
        screenshotSize: Long = 0L,
        uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type: EventType = EventType.DISPLAY_VIEW
}
