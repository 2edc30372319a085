/*
 * Declares storage for session images keyed by string id: read one image, all images or those of a
 * visit, create one, and delete one or all.
 */
package com.dynatrace.android.sessionreplay.data.daos

import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionImage

internal interface SessionImageDAO {

    fun get(id: String): Result<SessionImage, DataError>

    fun getAll(): Result<List<SessionImage>, DataError>

    fun getByVisitId(visitId: String): Result<List<SessionImage>, DataError>

    fun create(sessionImage: SessionImage): Result<SessionImage, DataError>

    fun delete(id: String)

    fun deleteAll()
}
