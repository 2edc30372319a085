package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model

import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData

/**
 * Represents a self-monitoring beacon with its associated data list.
 *
 * This data class holds:
 * - [beacon]: The beacon sent for self-monitoring.
 * - [dataList]: A list of self-monitoring serialized data associated with the beacon.
 *
 * @property beacon The beacon sent for self-monitoring.
 * @property dataList A list of self-monitoring serialized data associated with the beacon.
 */
data class SelfMonitoringBeaconWithDataList(
    val beacon: ByteArray = byteArrayOf(),
    val dataList: List<SelfMonitoringSerializedData> = emptyList()
) {
    // Compares the beacon by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null or any other class is never equal.
        if (javaClass != other?.javaClass) return false

        other as SelfMonitoringBeaconWithDataList

        if (!beacon.contentEquals(other.beacon)) return false
        // List equality is element by element in order, so reordered data is unequal.
        if (dataList != other.dataList) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the array by content to match equals, so equal instances also hash alike in sets
        // and maps.
        var result = beacon.contentHashCode()
        result = 31 * result + dataList.hashCode()
        return result
    }
}
