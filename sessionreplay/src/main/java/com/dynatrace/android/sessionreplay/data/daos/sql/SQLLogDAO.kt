/*
 * Stores and reads session replay log entries in the SQLite "log" table, using the shared
 * BaseSqlDAO helpers. Each write is followed by a read back through get, so callers receive the
 * row as it was stored, turned into a Log by the injected LogMapper in map.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.LogDAO
import com.dynatrace.android.sessionreplay.data.mappers.LogMapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.model.Result

internal class SQLLogDAO(
    db: SQLiteDatabase,
    private val mapper: LogMapper
) : BaseSqlDAO<Log>(db, TABLE), LogDAO {

    companion object {
        private const val TABLE = "log"
    }

    /**
     * Insert failures surface as SaveError. An insert that succeeds but cannot be read back under
     * the returned row id yields NotFound from get.
     */
    override fun create(log: Log): Result<Log, DataError> {
        val values = ContentValues().apply {
            put("_id", log.id)
            put("visit_id", log.visitId)
            put("time", log.time)
            put("value", log.value)
        }

        return try {
            val id = db.insertOrThrow(TABLE, null, values)
            get(id)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }
    }

    override fun get(id: Long): Result<Log, DataError> {
        val log = get("_id", id.toString())
        return log?.let { Result.Success(it) } ?: Result.Error(DataError.NotFound)
    }

    override fun getByVisitId(visitId: String): Result<List<Log>, DataError> {
        return Result.Success(getByAttribute("visit_id", visitId))
    }

    override fun deleteAll() {
        deleteAllRecords()
    }

    override fun map(cursor: Cursor): Log {
        return mapper.map(cursor)
    }
}
