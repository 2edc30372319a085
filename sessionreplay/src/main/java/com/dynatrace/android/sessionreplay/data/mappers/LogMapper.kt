/*
 * Builds a Log from the cursor's current row, reading id, visit id, time and value by column name
 * and passing them to the constructor with the id last.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.Log

internal class LogMapper : Mapper<Cursor, Log> {
    override fun map(source: Cursor): Log {
        val id = source.getLong(source.getColumnIndexOrThrow("_id"))
        val visitId = source.getString(source.getColumnIndexOrThrow("visit_id"))
        val time = source.getLong(source.getColumnIndexOrThrow("time"))
        val value = source.getString(source.getColumnIndexOrThrow("value"))
        return Log(visitId, value, time, id)
    }
}
