/*
 * Groups a visit's events, screenshot records, logs and JSON payload with its start and end times
 * into one object; dataVersion defaults to 1 and is its only mutable field.
 */
package com.dynatrace.android.sessionreplay.model

import java.io.Serializable
import java.util.Date
import org.json.JSONObject

internal data class SessionChunk(
    val visitorId: String,
    val visitId: String,
    val events: Set<Event>,
    val screenshots: Set<ScreenshotInfo>,
    val logs: Set<Log>,
    val serializedData: JSONObject,
    val startTime: Long,
    val endTime: Long,
    var dataVersion: Int = 1
) : Serializable {

    /**
     * A screenshot record is an md5 string plus a capture time, and equal pairs collapse into one
     * entry within the set.
     */
    data class ScreenshotInfo(val md5: String, val timestamp: Date)
}
