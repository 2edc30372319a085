/*
 * Sets a session's last event time from its stored events: it loads all events for the visit id,
 * takes the latest end point among them and writes it through the update use case.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoResult
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.model.Durable
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Session

internal class RefreshSessionEndTimeUseCase(
    private val getEventsUseCase: GetAllEventsByVisitIdUseCase,
    private val updateSessionLastEventTimeUseCase: UpdateSessionLastEventTimeUseCase
) : UseCaseNoResult<Session> {

    override fun start(session: Session) {
        val events = getEventsUseCase.start(session.visitId)
        // maxOf throws on an empty list, so a session without events keeps its old last event
        // time.
        if (events.isNotEmpty()) {
            // A durable event from 100 to 400 and a plain event starting at 300 give 400.
            updateSessionLastEventTimeUseCase.start(
                UpdateSessionLastEventTimeUseCase.Params(
                    session.visitId,
                    events.getLatestEventTimestamp()
                )
            )
        }
    }

    // Durable events end at their end time, all others at their start time
    private fun List<Event>.getLatestEventTimestamp(): Long =
        maxOf { if (it is Durable) it.endTime else it.startTime }.time
}
