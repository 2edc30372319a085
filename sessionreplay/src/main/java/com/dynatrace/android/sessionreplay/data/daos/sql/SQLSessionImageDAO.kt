/*
 * Stores and reads session image rows, each tying an id to a visit id and a screenshot id, in the
 * sessionimage SQLite table. Generic lookups, deletes and row iteration go through the base DAO,
 * which calls back into map so the injected mapper turns each cursor row into a SessionImage.
 * getAll and getByVisitId always return Success, possibly with an empty list; only the single
 * lookup can report NotFound.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.SessionImageDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.SessionImage

internal class SQLSessionImageDAO(db: SQLiteDatabase, private val mapper: Mapper<Cursor, SessionImage>) :
    BaseSqlDAO<SessionImage>(db, TABLE), SessionImageDAO {

    companion object {
        private const val TABLE = "sessionimage"
    }

    /**
     * A null from the base lookup on the id column becomes NotFound rather than an exception.
     */
    override fun get(id: String): Result<SessionImage, DataError> {
        return get("id", id)?.let {
            Result.Success(it)
        } ?: Result.Error(DataError.NotFound)
    }

    override fun getAll(): Result<List<SessionImage>, DataError> {
        return Result.Success(getAllRecords())
    }

    override fun getByVisitId(
        visitId: String
    ): Result<List<SessionImage>, DataError> {
        return Result.Success(getByAttribute("visit_id", visitId))
    }

    /**
     * Inserts, then reads the row back by id, so the caller gets what the mapper builds from the
     * stored columns. An SQLException from insertOrThrow, for example on a constraint violation,
     * is returned as SaveError instead of thrown.
     */
    override fun create(sessionImage: SessionImage): Result<SessionImage, DataError> {
        val content = getSessionImageContentValues(sessionImage)

        try {
            db.insertOrThrow(TABLE, null, content)
            return get(sessionImage.id)
        } catch (ex: SQLException) {
            return Result.Error(DataError.SaveError(ex))
        }
    }

    override fun delete(id: String) {
        delete("id", id)
    }

    override fun deleteAll() {
        deleteAllRecords()
    }

    override fun map(cursor: Cursor): SessionImage {
        return mapper.map(cursor)
    }

    private fun getSessionImageContentValues(
        sessionImage: SessionImage
    ) = ContentValues().apply {
        put("id", sessionImage.id)
        put("visit_id", sessionImage.visitId)
        put("screenshot_id", sessionImage.screenshotId)
    }
}
