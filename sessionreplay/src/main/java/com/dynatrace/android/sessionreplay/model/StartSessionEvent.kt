/*
 * Defines the event that marks a session start: it passes every constructor argument on to Event
 * and only fixes its type to START_SESSION.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * The defaults give a random UUID id, the current time, no screenshot and a size of zero.
 */
internal class StartSessionEvent(
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0,
    uiMetaData: UIMetadata? = null
): Event(id, startTime, screenshotId, screenshotSize, uiMetaData) {
    override val type: EventType = EventType.START_SESSION
}
