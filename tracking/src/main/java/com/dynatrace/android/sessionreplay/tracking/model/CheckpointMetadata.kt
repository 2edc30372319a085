/*
 * Immutable time with x and y integers; equality compares all three.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class CheckpointMetadata(val time: Long, val x: Int, val y: Int)
