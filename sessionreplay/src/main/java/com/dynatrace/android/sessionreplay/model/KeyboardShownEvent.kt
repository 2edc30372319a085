package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * @param keyboardPosition position of the keyboard relative to the screen coordinate system
 * @param screenshotId id of the screenshot
 * @param startTime when this event happened
 * @param screenshotSize size of the screenshot in bytes compressed
 * @param uIMetadata meta data for the UI at the screenshot
 */
class KeyboardShownEvent(
    val keyboardPosition: KeyboardPosition,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: ByteSize = 0,
    uIMetadata: UIMetadata? = null

) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {

    override val type: EventType = EventType.KEYBOARD_SHOWN

    /**
     * The text omits id and startTime, so two events with the same position and screenshot print
     * alike.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}" +
            "(keyboardFrame=$keyboardPosition" +
            ", screenshotId=$screenshotId" +
            ", screenshotSize=$screenshotSize" +
            ", uIMetadata=$uiMetadata)"
    }
}
