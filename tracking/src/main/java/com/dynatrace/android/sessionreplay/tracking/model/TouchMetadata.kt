/*
 * Holds a Long duration and integer x and y values.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class TouchMetadata(
    val duration: Long,
    val x: Int,
    val y: Int
)
