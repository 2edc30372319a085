/*
 * Persists screenshot jobs in the "screenshotjob" table, keyed by a caller-supplied string id in
 * the "id" column. Creation inserts the row and then reads it back by that id. Listing, per-visit
 * lookup and deletion hand column names to BaseSqlDAO helpers, and map converts each cursor row
 * through the injected mapper.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.ScreenshotJobDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotJob

internal class SQLScreenshotJobDAO(
    db: SQLiteDatabase,
    private val mapper: Mapper<Cursor, ScreenshotJob>
) : BaseSqlDAO<ScreenshotJob>(db, TABLE), ScreenshotJobDAO {

    companion object {
        private const val TABLE = "screenshotjob"
    }

    override fun get(id: String): Result<ScreenshotJob, DataError> {
        val screenshotJob = get("id", id)
        return if (screenshotJob != null) Result.Success(screenshotJob) else Result.Error(DataError.NotFound)
    }

    override fun getAll(): Result<List<ScreenshotJob>, DataError> {
        return Result.Success(getAllRecords())
    }

    override fun getByVisitId(visitId: String): Result<List<ScreenshotJob>, DataError> {
        return Result.Success(getByAttribute("visit_id", visitId))
    }

    override fun create(screenshotJob: ScreenshotJob): Result<ScreenshotJob, DataError> {
        val values = getScreenshotJobContentValues(screenshotJob)

        // The row id returned by insertOrThrow is ignored because jobs are looked up by their own
        // string id. An insert the database rejects throws SQLException, which becomes SaveError.
        return try {
            db.insertOrThrow(TABLE, null, values)
            get(screenshotJob.id)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }
    }

    override fun delete(id: String) {
        delete("id", id)
    }

    override fun deleteAll() {
        deleteAllRecords()
    }

    override fun map(cursor: Cursor): ScreenshotJob {
        return mapper.map(cursor)
    }

    private fun getScreenshotJobContentValues(job: ScreenshotJob): ContentValues {
        return ContentValues().apply {
            put("id", job.id)
            put("visit_id", job.visitId)
            put("visitor_id", job.visitorId)
            // The column receives the time property of job.time rather than the job.time object
            // itself.
            put("time", job.time.time)
            put("screenshot_id", job.screenshotId)
        }
    }
}
