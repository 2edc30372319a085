/*
 * Pairs a JSONObject with a start time and an end time, both Long.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization.model

import org.json.JSONObject

internal class TimedSerialization(
    val startTime: Long,
    val endTime: Long,
    val json: JSONObject
)
