/*
 * Passes event reads, writes and deletions through to EventDAO; each query returns either the
 * events or a DataError, and this class leaves that Result for the caller to handle.
 */
package com.dynatrace.android.sessionreplay.data.repositories

import com.dynatrace.android.sessionreplay.data.daos.EventDAO
import com.dynatrace.android.sessionreplay.model.DataError
import com.dynatrace.android.sessionreplay.model.Event
import com.dynatrace.android.sessionreplay.model.Result

internal class EventRepository(private val eventDAO: EventDAO) {

    fun get(eventId: String): Result<Event, DataError> {
        return eventDAO.get(eventId)
    }

    fun getByVisitId(visitId: String): Result<List<Event>, DataError> {
        return eventDAO.getByVisitId(visitId)
    }

    /**
     * Both bounds are forwarded as given; whether they are inclusive is decided by the DAO.
     */
    fun getBetweenSystemTimes(systemStartTime: Long, systemEndTime: Long): Result<List<Event>, DataError> {
        return eventDAO.getBetweenSystemTimes(systemStartTime, systemEndTime)
    }

    fun getAll(): Result<List<Event>, DataError> {
        return eventDAO.getAll()
    }

    fun create(event: Event, visitId: String): Result<Event, DataError> {
        return eventDAO.create(event, visitId)
    }

    fun update(events: List<Event>): Result<List<Event>, DataError> {
        return eventDAO.update(events)
    }

    fun delete(eventId: String) {
        eventDAO.delete(eventId)
    }

    /**
     * This overload takes event ids, not Event objects, and maps to the DAO's deleteAll for a
     * batch removal.
     */
    fun delete(events: List<String>) {
        eventDAO.deleteAll(events)
    }
}
