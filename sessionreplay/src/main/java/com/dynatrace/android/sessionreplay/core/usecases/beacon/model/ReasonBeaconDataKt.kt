/*
 * Builds a ReasonBeaconData by copying a session chunk's visitor id, visit id, start time and end
 * time, and adding the reason tag the caller passes in.
 */
@file:JvmName("ReasonBeaconDataKt")

package com.dynatrace.android.sessionreplay.core.usecases.beacon.model

import com.dynatrace.android.sessionreplay.model.SessionChunk
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag

internal fun SessionChunk.toReasonBeaconData(reason: ReasonTag): ReasonBeaconData =
    ReasonBeaconData(
        visitorId = visitorId,
        visitId = visitId,
        startTime = startTime,
        endTime = endTime,
        reason = reason
    )
