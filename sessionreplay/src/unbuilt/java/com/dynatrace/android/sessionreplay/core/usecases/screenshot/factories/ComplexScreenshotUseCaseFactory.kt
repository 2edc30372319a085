/*
 * Builds the use case that moves a screenshot out of temporary storage, wiring it from the
 * screenshot, purge and log factories. The private store builder combines saving, session purging
 * and logging into one StoreScreenshotUseCase. The public method puts that store step between
 * reading the temporary screenshot and deleting it.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories

import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.purge.factories.PurgeUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.MoveScreenshotFromTmpUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.StoreScreenshotUseCase

internal class ComplexScreenshotUseCaseFactory(
    private val screenshotUseCaseFactory: ScreenshotUseCaseFactory,
    private val purgeUseCaseFactory: PurgeUseCaseFactory,
    private val logUseCaseFactory: LogUseCaseFactory,
) {
    /**
     * A new instance is built on every call, so each move use case gets its own store use case.
     */
    private fun storeScreenshotUseCase() =
        StoreScreenshotUseCase(
            screenshotUseCaseFactory.saveScreenshotUseCase(),
            purgeUseCaseFactory.purgeSessionUseCase(),
            logUseCaseFactory.saveLogUseCase(),
        )

    fun moveScreenshotFromTmpUseCase() =
        MoveScreenshotFromTmpUseCase(
            screenshotUseCaseFactory.getTmpScreenshotUseCase(),
            storeScreenshotUseCase(),
            screenshotUseCaseFactory.deleteTmpScreenshotUseCase(),
        )
}
