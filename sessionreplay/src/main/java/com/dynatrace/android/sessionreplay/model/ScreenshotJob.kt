/*
 * Serializable description of one screenshot to process, tied to a visit, visitor and capture
 * time.
 */
package com.dynatrace.android.sessionreplay.model

import java.io.Serializable
import java.util.Date
import java.util.UUID

data class ScreenshotJob(
    val visitId: String,
    val visitorId: String,
    val screenshotId: String,
    val time: Date,
    val id: String = UUID.randomUUID().toString()
) : Serializable
