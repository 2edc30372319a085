/*
 * Records one keystroke value tied to a modificationId. Neither field enters equals or hashCode,
 * so matching uses only id, time, screenshot and type.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class InputKeystrokeEvent(
    val keystrokeValue: String,
    val modificationId: String,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: Long = 0L,
    uIMetadata: UIMetadata? = null) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type = EventType.INPUT_KEYSTROKE

}
