/*
 * Carries one serialized self-monitoring record with its visit, creation time and type.
 */
package com.dynatrace.android.sessionreplay.model.selfmonitoring

data class SelfMonitoringSerializedData(
    val visitId: String?,
    val creationTime: Long,
    val data: String,
    val type: SelfMonitoringType
) {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it; it starts at 0.
     */
    var id: Int = 0

    override fun toString(): String {
        return "SelfMonitoringSerializedData(visitId=$visitId, creationTime=$creationTime, data=$data, type=$type)"
    }
}
