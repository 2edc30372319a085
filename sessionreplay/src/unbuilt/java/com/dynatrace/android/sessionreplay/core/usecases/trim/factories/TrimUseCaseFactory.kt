/*
 * Builds a TrimSessionUseCase from event and log use cases taken from the injected factories, plus
 * a TrimEventsUseCase that takes no dependencies.
 */
package com.dynatrace.android.sessionreplay.core.usecases.trim.factories

import com.dynatrace.android.sessionreplay.core.usecases.event.factories.EventUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.trim.TrimEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.trim.TrimSessionUseCase

internal class TrimUseCaseFactory(
    private val eventUseCaseFactory: EventUseCaseFactory,
    private val logUseCaseFactory: LogUseCaseFactory
) {

    /**
     * Each call builds a new TrimSessionUseCase with a new TrimEventsUseCase inside it.
     */
    fun getTrimSessionUseCase() = TrimSessionUseCase(
        eventUseCaseFactory.getAllEventsByVisitIdUseCase(),
        getTrimEventsUseCase(),
        eventUseCaseFactory.getRemoveAllEventUseCase(),
        logUseCaseFactory.saveLogUseCase()
    )

    private fun getTrimEventsUseCase() = TrimEventsUseCase()
}
