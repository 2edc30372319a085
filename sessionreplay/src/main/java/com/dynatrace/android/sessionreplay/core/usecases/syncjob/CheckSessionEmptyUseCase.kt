/*
 * Reports whether a visit has nothing stored. It adds the number of events, data jobs and
 * screenshot jobs fetched for the visit id, and returns true only when the total is zero. All
 * three lookups always run, even when the first one already finds items.
 */
package com.dynatrace.android.sessionreplay.core.usecases.syncjob

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.GetSessionDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetSessionScreenshotJobsUseCase

internal class CheckSessionEmptyUseCase(
    private val getSessionEvents: GetAllEventsByVisitIdUseCase,
    private val getSessionDataJobsUseCase: GetSessionDataJobsUseCase,
    private val getSessionScreenshotJobsUseCase: GetSessionScreenshotJobsUseCase,
) : UseCase<String, Boolean> {

    override fun start(visitId: String): Boolean {
        val sum = getSessionEvents.start(visitId).size +
            getSessionDataJobsUseCase.start(visitId).size +
            getSessionScreenshotJobsUseCase.start(visitId).size
        return sum == 0
    }
}
