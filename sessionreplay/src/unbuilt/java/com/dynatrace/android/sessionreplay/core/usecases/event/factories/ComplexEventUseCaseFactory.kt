/*
 * Builds the composite event use cases by taking their parts from the event, session and
 * screenshot factories. Each call constructs a new use case from parts that those factories supply
 * at that moment.
 */
package com.dynatrace.android.sessionreplay.core.usecases.event.factories

import com.dynatrace.android.sessionreplay.core.usecases.event.TrackEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackRageTapUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories.ComplexScreenshotUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.SessionUseCaseFactory

internal class ComplexEventUseCaseFactory(
    private val eventUseCaseFactory: EventUseCaseFactory,
    private val sessionUseCaseFactory: SessionUseCaseFactory,
    private val complexScreenshotUseCaseFactory: ComplexScreenshotUseCaseFactory,
) {
    fun trackEventUseCase(): TrackEventUseCase =
        TrackEventUseCase(
            saveEventUseCase = eventUseCaseFactory.getSaveEventUseCase(),
            getSessionUseCase = sessionUseCaseFactory.getGetSessionUseCase(),
            moveScreenshotFromTmpUseCase = complexScreenshotUseCaseFactory.moveScreenshotFromTmpUseCase(),
        )

    /**
     * Both parts come from the same event factory, so the lookup and the rage-tap update work
     * against the repository that factory holds.
     */
    fun trackRageTapUseCase(): TrackRageTapUseCase =
        TrackRageTapUseCase(
            getEventsBetweenSystemTimesUseCase = eventUseCaseFactory.getAllEventsBetweenSystemTimesUseCase(),
            updateRageTapTouchesUseCase = eventUseCaseFactory.getUpdateRageTapTouchesUseCase(),
        )
}
