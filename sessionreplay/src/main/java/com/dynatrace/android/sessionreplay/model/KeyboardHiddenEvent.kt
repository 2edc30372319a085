/*
 * Models a keyboard-hidden event; defaults give a random UUID id, the current time, no screenshot
 * and zero size.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class KeyboardHiddenEvent(
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: ByteSize = 0,
    uIMetadata: UIMetadata? = null

) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {

    override val type: EventType = EventType.KEYBOARD_HIDDEN
}
