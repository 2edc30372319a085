/*
 * Immutable value holding three Long durations: quiet, minimum and cap, in milliseconds.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers

data class SettleTimeWindow(
    val quietMs: Long,
    val minMs: Long,
    val capMs: Long,
)
