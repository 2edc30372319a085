/*
 * Stores events in the event table and keeps the checkpoints of gesture events in step through a
 * CheckpointDAO. Writing an event inserts its row first, then one checkpoint row per checkpoint
 * keyed by the event id. Reading runs each row through toEventMapper and, for gesture events,
 * attaches the checkpoints saved under that id. Content values come from fromEventMapper, with
 * visit_id added only when a visit id is given.
 */
package com.dynatrace.android.sessionreplay.data.daos.sql

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.dynatrace.android.sessionreplay.data.daos.CheckpointDAO
import com.dynatrace.android.sessionreplay.data.daos.EventDAO
import com.dynatrace.android.sessionreplay.data.mappers.Mapper
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.GestureEvent
import com.dynatrace.android.sessionreplay.model.Result

internal class SQLEventDAO(
    db: SQLiteDatabase,
    private val toEventMapper: Mapper<Cursor, Event>,
    private val fromEventMapper: Mapper<Event, ContentValues>,
    private val checkpointDAO: CheckpointDAO,
) : BaseSqlDAO<Event>(db, TABLE),
    EventDAO {
    override fun map(cursor: Cursor): Event {
        val event = toEventMapper.map(cursor)

        if (event is GestureEvent) {
            // When getOrNull gives null, no checkpoints are attached and the event is still
            // returned.
            checkpointDAO.getByEventId(event.id).getOrNull()?.forEach { event.addCheckpoint(it) }
        }

        return event
    }

    override fun get(id: String): Result<Event, DataError> {
        val event = get("_id", id)
        return if (event != null) Result.Success(event) else Result.Error(
            DataError.NotFound
        )
    }

    override fun getAll(): Result<List<Event>, DataError> = Result.Success(getAllRecords())

    /**
     * Results are sorted by start_time DESC, so the newest event comes first.
     */
    override fun getByVisitId(visitId: String): Result<List<Event>, DataError> =
        Result.Success(
            getByAttribute("visit_id", visitId, "start_time DESC")
        )

    /**
     * Both system times are inclusive bounds, and results come with the newest system_time first.
     */
    override fun getBetweenSystemTimes(
        systemStartTime: Long,
        systemEndTime: Long,
    ): Result<List<Event>, DataError> =
        Result.Success(
            getByRange(
                "system_time",
                systemStartTime.toString(),
                systemEndTime.toString(),
                "system_time DESC",
            )
        )

    override fun create(
        event: Event,
        visitId: String,
    ): Result<Event, DataError> =
        try {
            db.insertOrThrow(TABLE, null, createContentValues(event, visitId))

            if (event is GestureEvent) {
                event.checkpoints.forEach {
                    // A checkpoint whose create gives no value is turned into SQLException, so the
                    // catch below reports the whole create as SaveError.
                    if (checkpointDAO.create(it, event.id).getOrNull() == null) {
                        throw SQLException("Checkpoint not saved for event ${event.id}")
                    }
                }
            }

            get(event.id)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }

    override fun update(events: List<Event>): Result<List<Event>, DataError> =
        try {
            // createContentValues gets a null visit id here, so visit_id is written only if
            // fromEventMapper itself puts it. The returned list is the input list, not rows read
            // back.
            events.forEach { event ->
                val values = createContentValues(event, null)

                val whereClause = "_id = ?"
                val whereArgs: Array<String?> = arrayOf(event.id)

                db.update(TABLE, values, whereClause, whereArgs)
            }

            Result.Success(events)
        } catch (e: SQLException) {
            Result.Error(DataError.SaveError(e))
        }

    override fun delete(id: String) {
        delete("_id", id)
    }

    override fun deleteAll(eventsIds: List<String>) {
        // Without ids the clause would be "_id IN ()", so nothing is sent.
        if (eventsIds.isEmpty()) return

        var args = ""
        val whereArgs = ArrayList<String>()
        eventsIds.forEach {
            whereArgs.add(it)
            args = "$args ?,"
        }
        // For ids ["a", "b"] the loop builds " ?, ?,", which is trimmed here to " ?, ?", giving
        // "_id IN ( ?, ?)" with one bound argument per id.
        args = args.removeSuffix(",")

        val whereClause = "_id IN ($args)"

        deleteAllRecords(whereClause, whereArgs.toTypedArray())
    }

    private fun createContentValues(
        event: Event,
        visitId: String?,
    ): ContentValues {
        val eventValues = fromEventMapper.map(event)

        if (visitId != null) eventValues.put("visit_id", visitId)

        return eventValues
    }

    companion object {
        private const val TABLE = "event"
    }
}
