/*
 * Records a navigation drawer opening or closing, forwarding id, start time and optional
 * screenshot data to Event.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class NavigationDrawerEvent(
    val action: NavigationDrawerAction,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date(),
    screenshotId: String? = null,
    screenshotSize: ByteSize = 0,
    uIMetadata: UIMetadata? = null

) : Event(id, startTime, screenshotId, screenshotSize, uIMetadata) {

    override val type = EventType.NAVIGATION_DRAWER

    /**
     * Lists the action and screenshot fields, but leaves out id and startTime.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}" +
            "(action=$action" +
            ", screenshotId=$screenshotId" +
            ", screenshotSize=$screenshotSize" +
            ", uIMetadata=$uiMetadata)"
    }
}
