/*
 * Declares storage for data jobs keyed by string id, with lookups of all jobs or of the jobs of
 * one visit.
 */
package com.dynatrace.android.sessionreplay.data.daos

import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal interface DataJobDAO {

    /**
     * This read and getByVisitId return plain lists rather than a Result, so callers get no
     * DataError from them.
     */
    fun getAll(): List<DataJob>

    fun get(id: String): Result<DataJob, DataError>

    fun getByVisitId(visitId: String): List<DataJob>

    fun create(dataJob: DataJob): Result<DataJob, DataError>

    fun delete(id: String)

    fun deleteAll()
}
