/*
 * Forwards log creation, per-visit lookup and bulk deletion to LogDAO, returning the DAO's Result
 * values unchanged.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.LogDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.model.Result

internal class LogRepository(private val logDAO: LogDAO) {

    fun create(log: Log): Result<Log, DataError> {
        return logDAO.create(log)
    }

    fun getByVisitId(visitId: String): Result<List<Log>, DataError> {
        return logDAO.getByVisitId(visitId)
    }

    /**
     * Clears every log through the DAO, whatever its visit, and reports no outcome.
     */
    fun deleteAll() {
        logDAO.deleteAll()
    }
}
