package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * A class that represents a compound button event.
 *
 * @property action compound button switched on or off
 * @param id id of the event, generated automatically if not provided
 * @param startTime time when the event started, current time if not provided
 * @param screenshotId id of the attached screenshot, if there is any
 * @param screenshotSize screenshot file size, 0 if there is no screenshot
 * @param uIMetadata customizable additional data
 */
internal class CompoundButtonEvent(
    val action: CompoundButtonAction,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    /**
     * Defaults give every new instance a fresh UUID and the current time; callers rebuilding an
     * existing event must pass id and startTime explicitly.
     */
    override val type: EventType = EventType.COMPOUND_BUTTON
}
