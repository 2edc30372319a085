/*
 * Exposes session storage through SessionDAO. Creation, lookups and deletions pass straight
 * through. Each update method passes one identifier plus one new value and returns the DAO's
 * Result<String, DataError>. No state is kept here, so every change takes effect only through the
 * DAO.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.SessionDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionState

internal class SessionRepository(private val sessionDAO: SessionDAO) {

    fun get(sessionId: String): Result<Session, DataError> {
        return sessionDAO.get(sessionId)
    }

    fun getAll(): Result<List<Session>, DataError> {
        return sessionDAO.getAll()
    }

    fun create(session: Session): Result<Session, DataError> {
        return sessionDAO.create(session)
    }

    fun delete(sessionId: String) {
        sessionDAO.delete(sessionId)
    }

    /**
     * Keyed by the old visit id, unlike the other updates, which take a session id.
     */
    fun updateVisitId(
        oldVisitId: String,
        newVisitId: String,
    ): Result<String, DataError> {
        return sessionDAO.updateVisitId(oldVisitId, newVisitId)
    }

    fun updateIsPartiallySent(
        id: String,
        isPartiallySent: Boolean,
    ): Result<String, DataError> {
        return sessionDAO.updateIsPartiallySent(id, isPartiallySent)
    }

    fun updateDidCrash(id: String, didCrash: Boolean): Result<String, DataError> {
        return sessionDAO.updateDidCrash(id, didCrash)
    }

    /**
     * The timestamp is passed on as given; this layer does not check that it is later than the
     * stored one.
     */
    fun updateLastEventTimestamp(
        id: String,
        lastEventTimestamp: Long,
    ): Result<String, DataError> {
        return sessionDAO.updateLastEventTimestamp(id, lastEventTimestamp)
    }

    /**
     * The new SessionState is forwarded as given; no transition between states is checked here.
     */
    fun updateState(
        sessionId: String,
        state: SessionState,
    ): Result<String, DataError> {
        return sessionDAO.updateState(sessionId, state)
    }

    fun deleteAll() {
        sessionDAO.deleteAll()
    }
}
