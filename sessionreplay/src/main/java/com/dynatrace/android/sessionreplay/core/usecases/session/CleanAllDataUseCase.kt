/*
 * Wipes all stored replay data by deleting every session, purging screenshots and clearing
 * self-monitoring data, in that order, with no result checked between the steps.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session

import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.CleanSelfMonitoringUseCase

internal class CleanAllDataUseCase(
    private val deleteAllSessionsUseCase: DeleteAllSessionsUseCase,
    private val purgeScreenshotsUseCase: PurgeScreenshotsUseCase,
    private val cleanSelfMonitoringUseCase: CleanSelfMonitoringUseCase
) : UseCaseNoParamsNorResult {

    override fun start() {
        deleteAllSessionsUseCase.start()
        purgeScreenshotsUseCase.start()
        cleanSelfMonitoringUseCase.start()
    }
}
