/*
 * Keeps serialized self-monitoring records in the "selfmonitoring" table and lets them be read all
 * at once, by type, or by type and visit. Queries build a parameterized WHERE clause with a
 * matching argument array and pass both to getResults. create inserts without an id, so the
 * database assigns one, and then reads the row back by it. delete removes a given batch of records
 * by id.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.dynatrace.android.sessionreplay.data.daos.SelfMonitoringDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType

import java.util.Collections

internal class SQLSelfMonitoringDAO(
    db: SQLiteDatabase,
    private val mapper: Mapper<Cursor, SelfMonitoringSerializedData>
): BaseSqlDAO<SelfMonitoringSerializedData>(db, TABLE), SelfMonitoringDAO {

    companion object {
        private const val TABLE = "selfmonitoring"
    }

    override fun getAll(): Result<List<SelfMonitoringSerializedData>, DataError> {
        return Result.Success(getAllRecords())
    }

    /**
     * The type's value is converted to a string because the selection argument array holds
     * strings. It is bound to the placeholder rather than concatenated into the SQL.
     */
    override fun getAll(type: SelfMonitoringType): Result<List<SelfMonitoringSerializedData>, DataError> {
        val clause = "type = ?"
        val values = arrayOf<String?>(type.value.toString())
        val result = getResults(clause, values)

        return Result.Success(result)
    }

    override fun getAll(
        visitId: String,
        type: SelfMonitoringType
    ): Result<List<SelfMonitoringSerializedData>, DataError> {
        // Argument order must match placeholder order: type first, then visit id.
        val clause = "type = ? AND visit_id = ?"
        val values = arrayOf<String?>(type.value.toString(), visitId)
        val result = getResults(clause, values)

        return Result.Success(result)
    }

    override fun create(selfmoData: SelfMonitoringSerializedData): Result<SelfMonitoringSerializedData, DataError> {
        val values = ContentValues().apply {
            put("visit_id", selfmoData.visitId)
            put("creation_time", selfmoData.creationTime)
            put("serialization", selfmoData.data)
            put("type", selfmoData.type.value)
        }

        return try {
            val id = db.insertOrThrow(TABLE, null, values)
            val selfmoSavedData = get("id", id.toString())
            return if (selfmoSavedData != null) Result.Success(selfmoSavedData) else Result.Error(DataError.NotFound)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }
    }

    /**
     * Only the ids of the given records are used. For records with ids 4, 7 and 9, the clause
     * becomes "id in (?,?,?)" with arguments ["4", "7", "9"].
     */
    override fun delete(list: List<SelfMonitoringSerializedData>) {
        val ids = list.map { it.id.toString() }.toList()
        // One "?" placeholder per id to delete
        val clause = "id in (%s)".format (
            TextUtils.join(",", Collections.nCopies(ids.size, "?"))
        )

        deleteAllRecords(clause, ids.toTypedArray())
    }

    override fun deleteAll() {
        deleteAllRecords()
    }

    override fun map(cursor: Cursor): SelfMonitoringSerializedData {
        return mapper.map(cursor)
    }
}
