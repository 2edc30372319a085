/*
 * Turns the cursor's current row into a DataJob, fetching each column by name. A missing column
 * makes getColumnIndexOrThrow throw rather than read a wrong index.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.DataJob
import java.util.Date

internal class DataJobMapper : Mapper<Cursor, DataJob> {
    override fun map(source: Cursor): DataJob {
        val id = source.getString(source.getColumnIndexOrThrow("id"))
        val protocolVersion =
            source.getInt(source.getColumnIndexOrThrow("protocol_version"))
        val data = source.getBlob(source.getColumnIndexOrThrow("data"))
        val visitId = source.getString(source.getColumnIndexOrThrow("visit_id"))
        // The stored long is treated as milliseconds since the epoch when it is wrapped in a Date.
        val startTime = Date(source.getLong(source.getColumnIndexOrThrow("start_time")))
        return DataJob(protocolVersion, data, visitId, startTime, id)
    }
}
