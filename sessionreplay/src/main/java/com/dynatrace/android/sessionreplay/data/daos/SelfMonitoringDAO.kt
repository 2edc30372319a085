/*
 * Declares storage for serialized self-monitoring data, which can be read in full, by type, or by
 * visit and type, and removed as a given list or all at once.
 */
package com.dynatrace.android.sessionreplay.data.daos

import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType

internal interface SelfMonitoringDAO {

    fun create(selfmoData: SelfMonitoringSerializedData): Result<SelfMonitoringSerializedData, DataError>

    fun getAll(): Result<List<SelfMonitoringSerializedData>, DataError>

    fun getAll(type: SelfMonitoringType): Result<List<SelfMonitoringSerializedData>, DataError>

    fun getAll(
        visitId: String,
        type: SelfMonitoringType,
    ): Result<List<SelfMonitoringSerializedData>, DataError>

    /**
     * Deletes by taking the data items themselves rather than ids, so callers pass back items they
     * got from getAll.
     */
    fun delete(list: List<SelfMonitoringSerializedData>)

    fun deleteAll()
}
