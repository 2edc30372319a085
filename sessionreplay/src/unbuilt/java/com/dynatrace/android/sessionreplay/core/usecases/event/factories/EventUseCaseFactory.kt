/*
 * Creates the event use cases, each wired to the single EventRepository given to this factory.
 * Reads, saves, deletes and rage-tap updates therefore all go through the same store. Every method
 * constructs a new instance per call, and none is cached. Only saving also draws on the log
 * factory.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event.factories

import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteAllEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsBetweenSystemTimesUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.SaveEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.UpdateRageTapTouchesUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository

internal class EventUseCaseFactory(
    private val eventRepository: EventRepository,
    private val logUseCaseFactory: LogUseCaseFactory,
) {

    /**
     * The save use case gets a fresh log-saving use case from the log factory on every call,
     * alongside the shared repository.
     */
    fun getSaveEventUseCase(): SaveEventUseCase =
        SaveEventUseCase(
            eventRepository,
            logUseCaseFactory.saveLogUseCase()
        )

    fun getRemoveEventUseCase(): DeleteEventUseCase =
        DeleteEventUseCase(eventRepository)

    fun getRemoveAllEventUseCase(): DeleteAllEventsUseCase = DeleteAllEventsUseCase(eventRepository)

    fun getAllEventsUseCase(): GetAllEventsUseCase = GetAllEventsUseCase(eventRepository)
    fun getAllEventsByVisitIdUseCase(): GetAllEventsByVisitIdUseCase =
        GetAllEventsByVisitIdUseCase(eventRepository)

    /**
     * The return type is inferred from the constructor call. The rage-tap tracking uses this to
     * fetch all events of a time window.
     */
    fun getAllEventsBetweenSystemTimesUseCase() = GetAllEventsBetweenSystemTimesUseCase(
        eventRepository
    )

    fun getUpdateRageTapTouchesUseCase() = UpdateRageTapTouchesUseCase(
        eventRepository
    )
}
