/*
 * Creates screenshot use cases over two ImageRepository instances, one for stored screenshots and
 * one for temporary ones. Each method returns a new instance on every call, and the getters also
 * take a fresh save-log use case from the log factory. Read and delete-all exist for both stores.
 * Saving exists only for the main store, and single delete only for the temporary one.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories

import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.DeleteAllScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.DeleteScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.SaveScreenshotUseCase
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository

internal class ScreenshotUseCaseFactory(
    private val imageRepository: ImageRepository,
    private val tmpImageRepository: ImageRepository,
    private val logUseCaseFactory: LogUseCaseFactory
) {

    fun saveScreenshotUseCase() = SaveScreenshotUseCase(
        imageRepository
    )

    fun getScreenshotUseCase() = GetScreenshotUseCase(
        imageRepository,
        logUseCaseFactory.saveLogUseCase()
    )

    fun deleteAllScreenshotsUseCase() = DeleteAllScreenshotsUseCase(
        imageRepository
    )

    /**
     * Uses the same GetScreenshotUseCase class as getScreenshotUseCase, but pointed at the
     * temporary repository instead.
     */
    fun getTmpScreenshotUseCase() = GetScreenshotUseCase(
        tmpImageRepository,
        logUseCaseFactory.saveLogUseCase()
    )

    fun deleteTmpScreenshotUseCase() = DeleteScreenshotUseCase(
        tmpImageRepository
    )

    fun deleteAllTmpScreenshotsUseCase() = DeleteAllScreenshotsUseCase(
        tmpImageRepository
    )
}
