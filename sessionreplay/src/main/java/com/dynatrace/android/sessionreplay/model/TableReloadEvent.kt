/*
 * Defines the event for a table reload: it passes every constructor argument on to Event and only
 * sets its type to TABLE_RELOAD.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * Without arguments it gets a random id, the current time and no screenshot or UI metadata.
 */
internal class TableReloadEvent(
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uiMetaData: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uiMetaData) {
    override val type: EventType = EventType.TABLE_RELOAD
}
