/*
 * Base for every recorded event. It is Serializable and reports startTime as its Timeable time.
 * Subclasses fix the type and add their own fields. Identity rests on id, startTime, screenshotId,
 * screenshotSize and type; uiMetadata and subclass fields play no part in it.
 */
package com.dynatrace.android.sessionreplay.model

import java.io.Serializable
import java.util.Date

abstract class Event(
        val id: String,
        val startTime: Date,
        var screenshotId: String?,
        var screenshotSize: Long,
        var uiMetadata: UIMetadata? = null
) : Serializable, Timeable {
    abstract val type: EventType

    override val time: Date
        get() = startTime

    /**
     * Because sizes are Long, the 0.001 tolerance admits only exact matches: comparing 100 with
     * 101 gives 100.001 < 101, so the events are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false
        if (id != other.id) return false
        if (startTime != other.startTime) return false
        if (screenshotId != other.screenshotId) return false
        // screenshot sizes are compared with a small tolerance
        if (screenshotSize + DELTA < other.screenshotSize || screenshotSize - DELTA > other.screenshotSize) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Hashes exactly the fields that equals compares, so equal events share a hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + (screenshotId?.hashCode() ?: 0)
        result = 31 * result + screenshotSize.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    /**
     * Leaves out id and startTime.
     */
    override fun toString(): String {
        return "${this.javaClass.simpleName}(" +
                "screenshotId=$screenshotId, " +
                "screenshotSize=$screenshotSize, " +
                "uIMetadata=$uiMetadata" +
                ")"
    }

    private companion object {
        private const val DELTA = 0.001
    }
}
