/*
 * Records the end of input into a possibly null field; value defaults to empty and name to
 * Unknown. duration and modificationId are not compared by equals.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class InputEndEvent(
    val field: String?,
    val value: String = "",
    val duration: Long,
    val name: String = "Unknown",
    val modificationId: String,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uIMetadata: UIMetadata? = null
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type = EventType.INPUT_END
}
