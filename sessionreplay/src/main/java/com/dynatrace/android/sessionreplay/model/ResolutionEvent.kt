/*
 * Records the device orientation, height and width as plain integers. The three required values
 * come first, so callers can omit the defaulted id, time and screenshot arguments.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * Captures the orientation and resolution of the device.
 */
class ResolutionEvent(
    val orientation: Int,
    val height: Int,
    val width: Int,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: ByteSize = 0,
    uIMetadata: UIMetadata? = null

) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {

    override val type: EventType = EventType.RESOLUTION
}
