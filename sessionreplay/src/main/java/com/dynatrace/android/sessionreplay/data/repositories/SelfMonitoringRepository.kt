/*
 * Routes self-monitoring records, held in serialized form, to SelfMonitoringDAO. Three getAll
 * overloads narrow the query from all records, to one type, to one type within one visit. Each
 * returns the DAO's Result unchanged.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.SelfMonitoringDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType

internal class SelfMonitoringRepository(private val selfMonitoringDAO: SelfMonitoringDAO) {

    fun getAll(): Result<List<SelfMonitoringSerializedData>, DataError> {
        return selfMonitoringDAO.getAll()
    }

    fun getAll(type: SelfMonitoringType): Result<List<SelfMonitoringSerializedData>, DataError> {
        return selfMonitoringDAO.getAll(type)
    }

    fun getAll(
        visitId: String,
        type: SelfMonitoringType,
    ): Result<List<SelfMonitoringSerializedData>, DataError> {
        return selfMonitoringDAO.getAll(visitId, type)
    }

    fun create(selfmoData: SelfMonitoringSerializedData): Result<SelfMonitoringSerializedData, DataError> {
        return selfMonitoringDAO.create(selfmoData)
    }

    /**
     * Takes the record objects themselves rather than ids, so a list read through getAll can be
     * handed back here for removal.
     */
    fun delete(list: List<SelfMonitoringSerializedData>) {
        selfMonitoringDAO.delete(list)
    }

    fun deleteAll() {
        selfMonitoringDAO.deleteAll()
    }
}
