/*
 * Stores gesture checkpoints in the checkpoint table, each tied to an event through event_id. The
 * base DAO's nullable and list reads are wrapped in Result values here. Rows are turned into
 * Checkpoint objects by the injected mapper.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.CheckpointDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.Checkpoint
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result

internal class SQLCheckpointDAO(
    db: SQLiteDatabase,
    private val mapper: Mapper<Cursor, Checkpoint>,
) : BaseSqlDAO<Checkpoint>(db, TABLE),
    CheckpointDAO {
    override fun map(cursor: Cursor): Checkpoint = mapper.map(cursor)

    override fun get(id: Long): Result<Checkpoint, DataError> {
        // The numeric id is matched against _id as a string argument, and no matching row gives
        // NotFound.
        val checkpoint = get("_id", id.toString())
        return if (checkpoint != null) {
            Result.Success(checkpoint)
        } else {
            Result.Error(DataError.NotFound)
        }
    }

    /**
     * This always succeeds, and an event with no checkpoints yields an empty list.
     */
    override fun getByEventId(eventId: String): Result<List<Checkpoint>, DataError> =
        Result.Success(getByAttribute("event_id", eventId))

    override fun create(
        checkpoint: Checkpoint,
        eventId: String,
    ): Result<Checkpoint, DataError> {
        val values =
            ContentValues().apply {
                put("_id", checkpoint.id)
                put("elapsed_time", checkpoint.elapsedTime)
                put("x", checkpoint.x)
                put("y", checkpoint.y)
                put("event_id", eventId)
            }

        return try {
            // insertOrThrow returns the new row id, which is read back so the result holds what
            // the table stored. A failed insert throws SQLException and becomes SaveError.
            val id = db.insertOrThrow(TABLE, null, values)

            get(id)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }
    }

    override fun delete(id: Long) {
        delete("_id", id.toString())
    }

    companion object {
        private const val TABLE = "checkpoint"
    }
}
