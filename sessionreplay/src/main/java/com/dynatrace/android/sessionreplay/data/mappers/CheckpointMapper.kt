/*
 * Reads one checkpoint row from the cursor's current position into a Checkpoint. Each column is
 * looked up by name, so the column order in the query does not matter.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.Checkpoint

internal class CheckpointMapper : Mapper<Cursor, Checkpoint> {
    override fun map(source: Cursor): Checkpoint {
        val checkpointId = source.getLong(source.getColumnIndexOrThrow("_id"))
        val checkpointTime =
            source.getLong(source.getColumnIndexOrThrow("elapsed_time"))
        val checkpointX = source.getInt(source.getColumnIndexOrThrow("x"))
        val checkpointY = source.getInt(source.getColumnIndexOrThrow("y"))

        // The argument order is time, x, y, then id, which differs from the order the columns are
        // read.
        return Checkpoint(checkpointTime, checkpointX, checkpointY, checkpointId)
    }
}
