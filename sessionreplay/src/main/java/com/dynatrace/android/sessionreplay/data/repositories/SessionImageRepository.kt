/*
 * Forwards session image queries, inserts and deletions to SessionImageDAO, with arguments and
 * Result values passed through unchanged.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.SessionImageDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionImage

internal class SessionImageRepository(private val sessionImageDAO: SessionImageDAO) {

    fun get(id: String): Result<SessionImage, DataError> {
        return sessionImageDAO.get(id)
    }

    fun getAll(): Result<List<SessionImage>, DataError> {
        return sessionImageDAO.getAll()
    }

    /**
     * Restricts results to one visit; the filtering happens in the DAO, not here.
     */
    fun getByVisitId(visitId: String): Result<List<SessionImage>, DataError> {
        return sessionImageDAO.getByVisitId(visitId)
    }

    fun create(sessionImage: SessionImage): Result<SessionImage, DataError> {
        return sessionImageDAO.create(sessionImage)
    }

    fun delete(id: String) {
        sessionImageDAO.delete(id)
    }

    /**
     * Clears all session images through the DAO and returns nothing to the caller.
     */
    fun deleteAll() {
        sessionImageDAO.deleteAll()
    }
}
