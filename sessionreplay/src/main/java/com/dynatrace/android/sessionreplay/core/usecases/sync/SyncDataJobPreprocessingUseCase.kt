/*
 * Checks a stored data job against its retention window before it is synced. A deadline is formed
 * from the job's start time plus the configured long retention time. If the clock is past it, the
 * job is deleted, a retention-time reason beacon is sent for its visit, a self-monitoring event is
 * logged and EXPIRED is returned; otherwise VALID is returned with no side effects.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.internal.api.SelfMonitoring
import com.dynatrace.android.sessionreplay.core.configuration.AppConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteDataJobUseCase
import com.dynatrace.android.sessionreplay.core.utils.TimeHelper
import com.dynatrace.android.sessionreplay.model.DataJob
import com.dynatrace.protocols.mobile.sessionreplay.ReasonTag

internal class SyncDataJobPreprocessingUseCase(
    private val appConfig: AppConfiguration,
    private val timeHelper: TimeHelper,
    private val deleteDataJobUseCase: DeleteDataJobUseCase,
    private val sendReasonBeaconUseCase: SendReasonBeaconUseCase,
) : UseCase<DataJob, SyncDataJobPreprocessingUseCase.Result> {
    override fun start(dataJob: DataJob): Result {
        // For example, a start time of 1000 with a retention of 500 gives 1500, so the job counts
        // as expired once isPast(1500) holds.
        val retentionTime = dataJob.startTime.time + appConfig.longRetentionTime
        val isJobExpired = timeHelper.isPast(retentionTime)
        if (isJobExpired) {
            deleteDataJobUseCase.start(DeleteDataJobUseCase.DeleteDataJobParams(dataJob.id))
            sendReasonBeaconUseCase.start(SendReasonBeaconUseCase.Params(dataJob.visitId, ReasonTag.REASON_RETENTION_TIME))
            SelfMonitoring.reportLogEvent("SRRemovedExpiredBeacon", "visitId=${dataJob.visitId}")
        }
        return if (isJobExpired) Result.EXPIRED else Result.VALID
    }

    enum class Result {
        VALID,
        EXPIRED,
    }
}
