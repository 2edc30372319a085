/*
 * Groups visitor and visit identifiers, a start and end time, and a reason tag into one immutable
 * value.
 */
package com.dynatrace.android.sessionreplay.core.usecases.beacon.model

import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag

data class ReasonBeaconData(
    val visitorId: String,
    val visitId: String,
    val startTime: Long,
    val endTime: Long,
    val reason: ReasonTag
)
