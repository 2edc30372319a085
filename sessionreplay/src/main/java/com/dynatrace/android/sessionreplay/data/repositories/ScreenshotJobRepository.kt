/*
 * Gives screenshot jobs a repository layer over ScreenshotJobDAO; every call is forwarded with its
 * arguments, and the DAO's Result comes back unchanged, so handling a DataError falls to the
 * caller.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.ScreenshotJobDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

internal class ScreenshotJobRepository(private val screenshotJobDAO: ScreenshotJobDAO) {

    fun get(id: String): Result<ScreenshotJob, DataError> {
        return screenshotJobDAO.get(id)
    }

    fun getByVisitId(visitId: String): Result<List<ScreenshotJob>, DataError> {
        return screenshotJobDAO.getByVisitId(visitId)
    }

    fun getAll(): Result<List<ScreenshotJob>, DataError> {
        return screenshotJobDAO.getAll()
    }

    fun create(screenshotJob: ScreenshotJob): Result<ScreenshotJob, DataError> {
        return screenshotJobDAO.create(screenshotJob)
    }

    /**
     * delete and deleteAll return Unit, so the caller gets no confirmation that anything was
     * removed.
     */
    fun delete(id: String) {
        screenshotJobDAO.delete(id)
    }

    fun deleteAll() {
        screenshotJobDAO.deleteAll()
    }
}
