/*
 * Builds a one-line summary of a visit's events and of the number of screenshot jobs created for
 * it, logs that summary at info level through DTLogger, and returns the same string.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.model.Event

internal class LogSessionScreenshotCountUseCase : UseCase<LogSessionScreenshotCountUseCase.Params, String> {
    override fun start(params: Params): String {
        val log = getLogFromVisitIdEvents(params.visitId, params.events, params.screenshotJobCount)
        DTLogger.info(log)
        return log
    }

    private fun getLogFromVisitIdEvents(
        visitId: String,
        events: List<Event>,
        screenshotJobCount: Int
    ): String {
        // An empty event list produces a fixed message, and that message leaves out the screenshot
        // job count.
        return if (events.isEmpty()) {
            "Visit id $visitId has no events"
        } else {
            val totalEvents = events.size
            // The set counts each screenshot id once, and events with a null id are skipped. For
            // example, ids a, a, null and b give 4 total events and 2 distinct ids.
            val screenShotIds = mutableSetOf<String>()
            events.forEach { event ->
                event.screenshotId?.let(screenShotIds::add)
            }
            "Visit id $visitId total events $totalEvents -> Distinct screenshotIds ${screenShotIds.size} created screenshot jobs $screenshotJobCount"
        }
    }

    internal data class Params(
        val visitId: String,
        val events: List<Event>,
        val screenshotJobCount: Int
    ) : UseCase.Params()
}
