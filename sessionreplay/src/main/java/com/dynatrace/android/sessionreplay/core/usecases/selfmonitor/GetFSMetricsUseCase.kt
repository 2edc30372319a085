/*
 * Turns one session's events into summary metrics. The recording span comes from the start times
 * of events that carry a screenshot id, and each distinct screenshot counts once toward the count
 * and size figures. The data size adds up the serialized JSON byte length of every event. `start`
 * wraps a missing result in `Result.Error(Unit)`. Sessions that are too short or have no positive
 * span give that error.
 */
package com.dynatrace.android.sessionreplay.core.usecases.selfmonitor

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.model.FullSessionMetrics
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeEventUseCase
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.Session
import kotlin.math.max
import kotlin.math.min

/**
 * UseCase to convert a Session in a FullSessionMetrics.
 * This UseCase returns an Error on failure.
 */
internal class GetFSMetricsUseCase(
    private val serializeEventUseCase: SerializeEventUseCase,
) : UseCase<Session, Result<FullSessionMetrics, Unit>> {
    companion object {
        const val MIN_EVENTS_PER_SESSION = 2
    }

    override fun start(session: Session): Result<FullSessionMetrics, Unit> {
        val fullSessionMetrics = generateFullSessionMetrics(session)
        return fullSessionMetrics?.let {
            Result.Success(it)
        } ?: run {
            Result.Error(Unit)
        }
    }

    /**
     * Generate FullSessionMetrics if session validate constraints.
     */
    private fun generateFullSessionMetrics(session: Session): FullSessionMetrics? {
        val events = session.events
        val screenshotIds = mutableListOf<String>()
        // A session with one event, or none, fails here before any serialization work is done.
        if (events.size < MIN_EVENTS_PER_SESSION) {
            return null
        }
        // These are sentinels. If no event has a screenshot id, `minDate` stays at
        // `Long.MAX_VALUE` and `maxDate` at 0, so `recordingLength` is negative and the session is
        // rejected.
        var minDate = Long.MAX_VALUE
        var maxDate = 0L
        var maxScreenshotSize = Long.MIN_VALUE
        var minScreenshotSize = Long.MAX_VALUE
        var totalScreenshotSize = 0L
        var totalDataSize = 0

        events.forEach { event ->
            event.screenshotId?.let { screenshotId ->
                minDate = min(minDate, event.startTime.time)
                maxDate = max(maxDate, event.startTime.time)
                // A repeated screenshot id still widens the date range above, but only its first
                // occurrence counts toward the size totals and the count.
                if (!screenshotIds.contains(screenshotId)) {
                    screenshotIds.add(screenshotId)
                    maxScreenshotSize = max(maxScreenshotSize, event.screenshotSize)
                    minScreenshotSize = min(minScreenshotSize, event.screenshotSize)
                    totalScreenshotSize += event.screenshotSize
                }
            }
            // Every event counts here, including events without a screenshot.
            totalDataSize += calculateJsonSize(event)
        }
        // For example, screenshot events at 1000 ms and 4000 ms give 3000. If all such events
        // share one timestamp, the span is 0 and null is returned.
        val recordingLength = maxDate - minDate
        return if (recordingLength <= 0) {
            null
        } else {
            FullSessionMetrics(
                session.visitId,
                recordingLength,
                totalDataSize,
                totalScreenshotSize.toInt(),
                screenshotIds.size,
                maxScreenshotSize.toInt(),
                minScreenshotSize.toInt(),
            )
        }
    }

    private fun calculateJsonSize(event: Event): Int {
        val jsonObject =
            serializeEventUseCase
                .start(SerializeEventUseCase.SerializeEventParams(event))
                .getOrNull()

        // A failed serialization counts as 0 bytes. Otherwise this is the byte length of the JSON
        // text in the default charset.
        return jsonObject?.toString()?.toByteArray()?.size ?: 0
    }
}
