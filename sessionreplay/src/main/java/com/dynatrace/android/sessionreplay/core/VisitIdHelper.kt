/*
 * Builds visit IDs such as 42_3-7 from visitor 42, session 3 and sequence 7, or 42_3 when
 * sequenceNumber is null.
 */
package com.dynatrace.android.sessionreplay.core

data class VisitIdHelper(val visitorId: Long, val sessionNumber: Long, val sequenceNumber: Int?) {
    fun getStrVisitorId() = visitorId.toString()
    fun getVisitId(): String {
        val sequenceId = sequenceNumber?.let { "-$it" }
        return "${visitorId}_${sessionNumber}${sequenceId ?: ""}"
    }
}
