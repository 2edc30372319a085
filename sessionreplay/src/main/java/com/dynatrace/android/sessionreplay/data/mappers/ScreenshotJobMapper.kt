/*
 * Converts the current cursor row into a ScreenshotJob, reading each column by name. The caller
 * must move the cursor onto a row before calling map.
 */
package com.dynatrace.android.sessionreplay.data.mappers

import android.database.Cursor

import com.dynatrace.android.sessionreplay.model.ScreenshotJob

import java.util.Date

internal class ScreenshotJobMapper : Mapper<Cursor, ScreenshotJob> {
    override fun map(source: Cursor): ScreenshotJob {
        val id = source.getString(source.getColumnIndexOrThrow("id"))
        // The time column holds epoch milliseconds, which are wrapped into a Date.
        val time = Date(source.getLong(source.getColumnIndexOrThrow("time")))
        val visitId = source.getString(source.getColumnIndexOrThrow("visit_id"))
        val visitorId = source.getString(source.getColumnIndexOrThrow("visitor_id"))
        val screenshotId = source.getString(source.getColumnIndexOrThrow("screenshot_id"))
        return ScreenshotJob(visitId, visitorId, screenshotId, time, id)
    }
}
