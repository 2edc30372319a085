/*
 * Records a back, home or recents navigation, passing no screenshot and zero size to Event.
 */
package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

class NavigationEvent(
    val navType: NavigationType,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date()
) : Event(id, startTime, null, 0) {

    override val type = EventType.NAVIGATION

    override fun toString(): String {
        // Ends with the enum name, for example " of BACK".
        return "$type" + " of $navType"
    }
}
