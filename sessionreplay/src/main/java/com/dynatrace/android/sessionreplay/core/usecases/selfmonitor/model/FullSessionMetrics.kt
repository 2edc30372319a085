package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model

/**
 * Represents the full session metrics.
 *
 * @property visitId The unique identifier for the visit.
 * @property sessionLength The length of the session.
 * @property estimatedJsonSize The estimated size of the JSON payload.
 * @property totalImageWeight The total weight of images in the session.
 * @property numberOfImages The number of images captured during the session.
 * @property biggestImageWeight The weight of the biggest image captured.
 * @property smallestImageWeight The weight of the smallest image captured.
 */
data class FullSessionMetrics(
    val visitId: String,
    val sessionLength: Long,
    val estimatedJsonSize: Int,
    val totalImageWeight: Int,
    val numberOfImages: Int,
    val biggestImageWeight: Int,
    val smallestImageWeight: Int
)
