/*
 * Persists data jobs in the datajob table, keyed by their string id and grouped by visit_id. Reads
 * turn rows into jobs through the injected mapper. create writes the columns built by
 * getDataJobContentValues and then reads the job back by its own id.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.DataJobDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.android.sessionreplay.model.Result

internal class SQLDataJobDAO(
    db: SQLiteDatabase,
    private val mapper: Mapper<Cursor, DataJob>,
) : BaseSqlDAO<DataJob>(db, TABLE),
    DataJobDAO {
    override fun map(cursor: Cursor): DataJob = mapper.map(cursor)

    override fun get(id: String): Result<DataJob, DataError> {
        // A missing id gives NotFound rather than null.
        val dataJob = get("id", id)
        return if (dataJob != null) {
            Result.Success(dataJob)
        } else {
            Result.Error(DataError.NotFound)
        }
    }

    override fun getByVisitId(visitId: String): List<DataJob> =
        getByAttribute("visit_id", visitId)

    override fun getAll(): List<DataJob> = getAllRecords()

    override fun create(dataJob: DataJob): Result<DataJob, DataError> {
        val values = getDataJobContentValues(dataJob)

        return try {
            // The returned row id is ignored, and the job is read back by dataJob.id, so the
            // caller gets the stored row. An insert failure maps to SaveError.
            db.insertOrThrow(TABLE, null, values)

            get(dataJob.id)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }
    }

    override fun delete(id: String) {
        delete("id", id)
    }

    override fun deleteAll() {
        // No where clause is passed, so every row in datajob is removed.
        deleteAllRecords()
    }

    private fun getDataJobContentValues(dataJob: DataJob): ContentValues =
        ContentValues().apply {
            put("id", dataJob.id)
            put("protocol_version", dataJob.protocolVersion)
            put("data", dataJob.data)
            // Only the time value of startTime is stored in the start_time column.
            put("start_time", dataJob.startTime.time)
            put("visit_id", dataJob.visitId)
        }

    companion object {
        private const val TABLE = "datajob"
    }
}
