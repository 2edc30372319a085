package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * A class that represents a custom event.
 *
 * @property name custom name for the event
 * @param id id of the event, generated automatically if not provided
 * @param startTime time when the event started, current time if not provided
 * @param screenshotId id of the attached screenshot, if there is any
 * @param screenshotSize screenshot file size, 0 if there is no screenshot
 * @param uIMetadata customizable additional data
 */
internal class CustomEvent(
    val name: String,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type: EventType = EventType.CUSTOM

    /**
     * Leaves out id, startTime and uIMetadata, so two different events with the same name and
     * screenshot print identically.
     */
    override fun toString(): String {
        return "CustomEvent(name='$name', screenshotId=$screenshotId, screenshotSize=$screenshotSize)"
    }
}
