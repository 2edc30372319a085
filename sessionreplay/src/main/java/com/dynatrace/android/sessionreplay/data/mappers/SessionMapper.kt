/*
 * Rebuilds a Session from the current cursor row. It derives the visitor id from the visit id and
 * decodes integer flags, a nullable timestamp and a state ordinal.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.Session
import com.dynatrace.android.sessionreplay.model.SessionState

internal class SessionMapper : Mapper<Cursor, Session> {
    override fun map(source: Cursor): Session {
        val visitId = source.getString(source.getColumnIndexOrThrow("visit_id"))
        // the visitor id is the part of the visit id before the first "_"
        val visitorId = visitId.split("_")[0]
        val deviceHeight = source.getInt(source.getColumnIndexOrThrow("device_height"))
        val deviceWidth = source.getInt(source.getColumnIndexOrThrow("device_width"))
        val isPartiallySentIndex =(source.getColumnIndexOrThrow("is_partially_sent"))
        // Only exactly 1 counts as true; 0 or any other value gives false.
        val isPartiallySent = source.getInt(isPartiallySentIndex) == 1

        val lastEventTimestampIndex = source.getColumnIndexOrThrow("last_event_timestamp")
        // The isNull check comes first because getLong cannot return null, so this keeps a missing
        // timestamp as null rather than a number.
        val lastEventTimestamp = if (source.isNull(lastEventTimestampIndex)) null else source.getLong(lastEventTimestampIndex)

        val didCrash = source.getInt(source.getColumnIndexOrThrow("did_crash")) == 1
        // The state is an ordinal into SessionState.values(). Reordering or removing enum
        // constants changes how stored rows decode, and a value outside 0 until the constant count
        // throws.
        val sessionState = source.getInt(source.getColumnIndexOrThrow("state"))
        return Session(
            visitorId,
            visitId,
            deviceHeight,
            deviceWidth,
            isPartiallySent,
            didCrash,
            lastEventTimestamp,
            SessionState.values()[sessionState]
        )
    }
}
