/*
 * Rebuilds a SelfMonitoringSerializedData from the current cursor row. The stored integer type is
 * turned back into a SelfMonitoringType through fromId.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringSerializedData
import com.dynatrace.android.sessionreplay.model.selfmonitoring.SelfMonitoringType

internal class SelfMonitoringMapper : Mapper<Cursor, SelfMonitoringSerializedData> {
    override fun map(source: Cursor): SelfMonitoringSerializedData {
        // The id is read as an Int, unlike the Long ids read for checkpoints and logs.
        val id = source.getInt(source.getColumnIndexOrThrow("id"))
        val visitId =
            source.getString(source.getColumnIndexOrThrow("visit_id"))
        val creationTime =
            source.getLong(source.getColumnIndexOrThrow("creation_time"))
        val serialization =
            source.getString(source.getColumnIndexOrThrow("serialization"))
        val type =
            source.getInt(source.getColumnIndexOrThrow("type"))

        return SelfMonitoringSerializedData(
            visitId,
            creationTime,
            serialization,
            SelfMonitoringType.fromId(type)
        ).apply {
            // The constructor call takes no id, so the id is assigned on the new object inside
            // apply before it is returned.
            this.id = id
        }
    }
}
