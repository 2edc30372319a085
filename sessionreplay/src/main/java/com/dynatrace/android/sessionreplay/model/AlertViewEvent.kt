package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * A class that represents an alert view event.
 *
 * @property action alert view appearing or disappearing
 * @param id id of the event, generated automatically if not provided
 * @param startTime time when the event started, current time if not provided
 * @param screenshotId id of the attached screenshot, if there is any
 * @param screenshotSize screenshot file size, 0 if there is no screenshot
 * @param uIMetadata customizable additional data
 */
internal class AlertViewEvent(
    val action: AlertViewAction,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    /**
     * Each instance gets its own random id and the current time unless given, so a stored event
     * must be rebuilt with both passed in to stay the same.
     */
    override val type: EventType = EventType.ALERTVIEW
}
