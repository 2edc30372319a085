/*
 * Stores recording sessions in the "session" table, using the visit id as the key for lookup,
 * deletion and every update. Each update method puts one column into a ContentValues and runs an
 * update filtered by visit id, reporting NotFound when no row matched. Reading a session also
 * pulls its events from the injected EventDAO, so every mapped session arrives with its events
 * attached.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.EventDAO
import com.dynatrace.android.sessionreplay.data.daos.SessionDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionState

internal class SQLSessionDAO(
    db: SQLiteDatabase,
    private val mapper: Mapper<Cursor, Session>,
    private val eventDAO: EventDAO
) : BaseSqlDAO<Session>(db, TABLE), SessionDAO {

    companion object {
        private const val TABLE = "session"
    }

    override fun get(id: String): Result<Session, DataError> {
        val session = get("visit_id", id)
        return if (session != null) Result.Success(session) else Result.Error(DataError.NotFound)
    }

    override fun getAll(): Result<List<Session>, DataError> {
        return Result.Success(getAllRecords())
    }

    override fun create(session: Session): Result<Session, DataError> {
        val values = ContentValues().apply {
            put("visit_id", session.visitId)
            put("device_height", session.deviceHeight)
            put("device_width", session.deviceWidth)
            put("is_partially_sent", session.isPartiallySent)
            put("last_event_timestamp", session.lastEventTimestamp)
            put("state", session.sessionState.state)
            put("did_crash", session.didCrash)
        }

        // The session is read back by its visit id instead of the returned row id, so the result
        // includes whatever events EventDAO already holds for that visit.
        return try {
            db.insertOrThrow(TABLE, null, values)
            get(session.visitId)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }
    }

    override fun delete(id: String) {
        delete("visit_id", id)
    }

    override fun deleteAll() {
        deleteAllRecords()
    }

    /**
     * On success the row can only be found under newId, while the Success value carries oldId as
     * passed to updateValues.
     */
    override fun updateVisitId(oldId: String, newId: String): Result<String, DataError> {
        val values = ContentValues().apply {
            put("visit_id", newId)
        }

        return updateValues(values, oldId)
    }

    override fun updateDidCrash(id: String, didCrash: Boolean): Result<String, DataError> {
        val values = ContentValues().apply {
            put("did_crash", didCrash)
        }

        return updateValues(values, id)
    }

    override fun updateIsPartiallySent(
        id: String,
        isPartiallySent: Boolean
    ): Result<String, DataError> {
        val values = ContentValues().apply {
            put("is_partially_sent", isPartiallySent)
        }

        return updateValues(values, id)
    }

    /**
     * db.update returns the number of rows changed, so 0 means no session had that visit id and
     * maps to NotFound. SQL failures map to UpdateError rather than SaveError.
     */
    private fun updateValues(values: ContentValues, id: String): Result<String, DataError> {
        val selection = "visit_id = ?"

        return try {
            val result = db.update(TABLE, values, selection, arrayOf(id))
            if (result > 0) {
                Result.Success(id)
            } else {
                Result.Error(DataError.NotFound)
            }
        } catch (e: SQLException) {
            Result.Error(DataError.UpdateError(e))
        }
    }

    override fun updateLastEventTimestamp(
        id: String,
        lastEventTimestamp: Long
    ): Result<String, DataError> {
        val values = ContentValues().apply {
            put("last_event_timestamp", lastEventTimestamp)
        }

        return updateValues(values, id)
    }

    /**
     * Follows the same steps as updateValues, written out inline: the session state's state value
     * goes into the state column of the row matching the visit id.
     */
    override fun updateState(id: String, state: SessionState): Result<String, DataError> {
        val values = ContentValues().apply {
            put("state", state.state)
        }

        val selection = "visit_id = ?"

        return try {
            val result = db.update(TABLE, values, selection, arrayOf(id))
            if (result > 0) {
                Result.Success(id)
            } else {
                Result.Error(DataError.NotFound)
            }
        } catch (e: SQLException) {
            Result.Error(DataError.UpdateError(e))
        }
    }

    /**
     * Each mapped row triggers one event query for its visit id. If that query returns an error,
     * getOrNull yields null and the session is returned without events.
     */
    override fun map(cursor: Cursor): Session {
        val session = mapper.map(cursor)
        val events = eventDAO.getByVisitId(session.visitId).getOrNull()
        events?.forEach {
            session.addEvent(it)
        }

        return session
    }
}
