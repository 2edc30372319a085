/*
 * Serializable record of one session, keyed by visitor and visit, whose state the is-methods test
 * and whose events are added after construction.
 */
package com.dynatrace.android.sessionreplay.model

import java.io.Serializable

data class Session(
    val visitorId: String,
    val visitId: String,
    val deviceHeight: Int = 0,
    val deviceWidth: Int = 0,
    val isPartiallySent: Boolean = false,
    val didCrash: Boolean = false,
    val lastEventTimestamp: Long? = null,
    val sessionState: SessionState = SessionState.RECORDING
) : Serializable {

    /**
     * Outside the constructor, so copy() yields an empty set; an event equal to one already held
     * is not added again.
     */
    private val eventSet = mutableSetOf<Event>()

    /**
     * The events of the session, as loaded from storage; not part of equality.
     */
    val events: Set<Event>
        get() = eventSet

    fun addEvent(event: Event) {
        eventSet.add(event)
    }

    fun isCrash(): Boolean = sessionState == SessionState.CRASH

    fun isTrimCrash(): Boolean = sessionState == SessionState.TRIM_CRASH

    fun isFull(): Boolean = sessionState == SessionState.FULL

    fun isRecording(): Boolean = sessionState == SessionState.RECORDING

}
