package com.dynatrace.android.sessionreplay.model

import java.util.Date
import java.util.UUID

/**
 * Events which are caused when the UI of the Application enters or leaves the background
 */
class LifecycleEvent(

    val action: LifecycleAction,
    id: String = UUID.randomUUID().toString(),
    startTime: Date = Date()

) : Event(id, startTime, null, 0) {

    /**
     * Lifecycle changes never carry a screenshot, so the base receives a null screenshot id and
     * size 0.
     */
    override val type = EventType.LIFECYCLE
}
