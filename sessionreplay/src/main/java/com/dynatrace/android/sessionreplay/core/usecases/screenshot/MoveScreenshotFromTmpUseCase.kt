/*
 * Moves a screenshot from temporary into permanent storage for a visit. It reads the temporary
 * bytes, stores them with their size, then deletes the temporary copy. The steps run in that order
 * and stop at the first failure, which is logged as a warning and returned. The temporary copy is
 * deleted only after the store succeeds, so a failed read or store leaves it in place.
 */
package com.dynatrace.android.sessionreplay.core.usecases.screenshot

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfo
import com.dynatrace.android.sessionreplay.model.Result
import com.dynatrace.android.sessionreplay.model.ScreenshotError
import com.dynatrace.android.sessionreplay.model.StoreScreenshotError

internal class MoveScreenshotFromTmpUseCase(
    private val getTmpScreenshotUseCase: GetScreenshotUseCase,
    private val storeScreenshotUseCase: StoreScreenshotUseCase,
    private val deleteTmpScreenshotUseCase: DeleteScreenshotUseCase
) : UseCase<MoveScreenshotFromTmpUseCase.Params, Result<ScreenshotInfo, ScreenshotError>> {

    override fun start(params: Params): Result<ScreenshotInfo, ScreenshotError> {
        when (val tmpResult = getTmpScreenshot(params.screenshotId, params.visitId)) {
            is Result.Success -> {
                val tmpScreenshot = tmpResult.data
                // The recorded size is the byte count of the temporary data, so a 2048-byte image
                // gives size 2048.
                val screenshotInfo = ScreenshotInfo(params.screenshotId, tmpScreenshot.size.toLong())
                when (val storeResult = storeScreenshot(visitId = params.visitId, screenshotInfo = screenshotInfo, screenshot = tmpScreenshot)) {
                    is Result.Success -> {
                        // The id comes from the store result, not from params. The delete returns
                        // nothing, so success is returned whether or not the temporary copy was
                        // removed.
                        deleteTmpScreenshotUseCase.start(DeleteScreenshotUseCase.Params(screenshotId = storeResult.data.id))
                        return Result.Success(screenshotInfo)
                    }
                    is Result.Error -> {
                        DTLogger.warning("Error while storing screenshot: ${storeResult.error}")
                        return Result.Error(storeResult.error)
                    }
                }
            }
            is Result.Error -> {
                DTLogger.warning("Error while retrieving tmp screenshot: ${tmpResult.error}")
                return Result.Error(tmpResult.error)
            }
        }
    }

    private fun getTmpScreenshot(screenshotId: String, visitId: String): Result<ByteArray, ScreenshotError> {
        return getTmpScreenshotUseCase.start(GetScreenshotUseCase.Params(screenshotId = screenshotId, visitId = visitId))
    }

    private fun storeScreenshot(
        visitId: String,
        screenshotInfo: ScreenshotInfo,
        screenshot: ByteArray
    ): Result<ScreenshotInfo, StoreScreenshotError> {
        return storeScreenshotUseCase.start(StoreScreenshotUseCase.Params(visitId, screenshotInfo, screenshot))
    }

    /**
     * Both ids select the temporary screenshot, and visitId is also passed to the store step.
     */
    data class Params(val visitId: String, val screenshotId: String) : UseCase.Params()
}
