/*
 * Maps the cursor's current row to a SessionImage, reading id, visit_id and screenshot_id as
 * strings and passing them to the constructor with the id last.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.SessionImage

internal class SessionImageMapper : Mapper<Cursor, SessionImage> {
    override fun map(source: Cursor): SessionImage {
        val sessionImageId = source.getString(source.getColumnIndexOrThrow("id"))
        val visitId = source.getString(source.getColumnIndexOrThrow("visit_id"))
        val screenshotId = source.getString(source.getColumnIndexOrThrow("screenshot_id"))
        return SessionImage(visitId, screenshotId, sessionImageId)
    }
}
