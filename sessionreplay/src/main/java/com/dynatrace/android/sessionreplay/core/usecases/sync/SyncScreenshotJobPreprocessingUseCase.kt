/*
 * Applies the same retention check to a stored screenshot job, using the job's own time value
 * rather than a start time. Past the deadline, the screenshot job is deleted, a retention-time
 * reason beacon is sent for its visit and a self-monitoring event is logged under the same name as
 * for data jobs. The returned EXPIRED or VALID tells the caller which branch ran.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.internal.api.SelfMonitoring
import com.dynatrace.android.sessionreplay.core.configuration.AppConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.utils.TimeHelper
import com.dynatrace.android.sessionreplay.model.ScreenshotJob
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag

internal class SyncScreenshotJobPreprocessingUseCase(
    private val appConfig: AppConfiguration,
    private val timeHelper: TimeHelper,
    private val deleteScreenshotJobUseCase: DeleteScreenshotJobUseCase,
    private val sendReasonBeaconUseCase: SendReasonBeaconUseCase,
) : UseCase<ScreenshotJob, SyncScreenshotJobPreprocessingUseCase.Result> {
    override fun start(screenshotJob: ScreenshotJob): Result {
        val retentionTime = screenshotJob.time.time + appConfig.longRetentionTime
        val isJobExpired = timeHelper.isPast(retentionTime)
        if (isJobExpired) {
            deleteScreenshotJobUseCase.start(DeleteScreenshotJobUseCase.DeleteScreenshotJobParams(screenshotJob.id))
            sendReasonBeaconUseCase.start(SendReasonBeaconUseCase.Params(screenshotJob.visitId, ReasonTag.REASON_RETENTION_TIME))
            SelfMonitoring.reportLogEvent("SRRemovedExpiredBeacon", "visitId=${screenshotJob.visitId}")
        }
        return if (isJobExpired) Result.EXPIRED else Result.VALID
    }

    /**
     * Only EXPIRED means the job was deleted and the beacon sent.
     */
    enum class Result { VALID, EXPIRED }
}
