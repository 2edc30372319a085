/*
 * Wraps DataJobDAO for data jobs; every method forwards straight to the DAO and returns its value
 * unchanged, with no caching or validation in between.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.DataJobDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class DataJobRepository(private val dataJobDAO: DataJobDAO) {

    fun get(dataJobId: String): Result<DataJob, DataError> {
        return dataJobDAO.get(dataJobId)
    }

    /**
     * Unlike get and create, the list queries return a plain list rather than a Result, so no
     * DataError reaches the caller.
     */
    fun getByVisitId(visitId: String): List<DataJob> {
        return dataJobDAO.getByVisitId(visitId)
    }

    fun getAll(): List<DataJob> {
        return dataJobDAO.getAll()
    }

    fun create(dataJob: DataJob): Result<DataJob, DataError> {
        return dataJobDAO.create(dataJob)
    }

    fun delete(dataJobId: String) {
        dataJobDAO.delete(dataJobId)
    }

    fun deleteAll() {
        dataJobDAO.deleteAll()
    }
}
