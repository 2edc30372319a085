/*
 * Records a fragment shown on screen, carrying its name alongside the shared event data.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class FragmentEvent(
        id: String = UUID.randomUUID().toString(),
        startTime: Date = Date(),
        screenshotId: String? = null,
        screenshotSize: Long = 0L,
        uIMetadata: UIMetadata? = null,
        val fragmentName: String
) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {
    override val type: EventType = EventType.FRAGMENT

    /**
     * Adds fragmentName to the base string form. fragmentName plays no part in equals or hashCode,
     * so two events that differ only in it compare equal.
     */
    override fun toString() =
            "${this.javaClass.simpleName}(" +
                    "fragmentName='$fragmentName', " +
                    "screenshotId=$screenshotId, " +
                    "screenshotSize=$screenshotSize, " +
                    "uIMetadata=$uiMetadata" +
                    ")"
}
