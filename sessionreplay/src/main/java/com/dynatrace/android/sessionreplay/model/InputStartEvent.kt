/*
 * Records the start of input, like InputEndEvent but without duration: field may be null, value
 * defaults to empty and name to Unknown. equals ignores these fields.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class InputStartEvent(
    val field: String?,
    val value: String = "",
    val name: String = "Unknown",
    val modificationId: String,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type = EventType.INPUT_START
}
