/*
 * Declares session storage: create, read and delete sessions, plus targeted updates of the visit
 * id, crash flag, partial-send flag, last event timestamp and state.
 */
package com.dynatrace.android.sessionreplay.data.daos

import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionState

internal interface SessionDAO {

    fun getAll(): Result<List<Session>, DataError>

    fun get(id: String): Result<Session, DataError>

    fun create(session: Session): Result<Session, DataError>

    fun delete(id: String)

    /**
     * Takes the current id and its replacement rather than a session id plus a value.
     */
    fun updateVisitId(
        oldId: String,
        newId: String,
    ): Result<String, DataError>

    /**
     * This and the following updates take the session id and return a Result holding a String
     * rather than the updated Session.
     */
    fun updateDidCrash(id: String, didCrash: Boolean): Result<String, DataError>

    fun updateIsPartiallySent(
        id: String,
        isPartiallySent: Boolean,
    ): Result<String, DataError>

    fun updateLastEventTimestamp(
        id: String,
        lastEventTimestamp: Long,
    ): Result<String, DataError>

    fun updateState(
        id: String,
        state: SessionState,
    ): Result<String, DataError>

    fun deleteAll()
}
