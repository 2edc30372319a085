/*
 * Syncs every stored session with the backend in one pass: for each session it sends the data
 * jobs, then the screenshot jobs when the connection allows it, then the self-monitoring data. The
 * per-session steps share the canContinue flag. Once a step reports a stop or an incomplete batch,
 * every later step for this session and all remaining sessions returns early, though the session
 * loop itself still runs to its end. The network status is read once per call, so a connectivity
 * change during the pass is only seen on the next start.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.configuration.NetworkConfiguration
import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.configuration.TransmissionMode
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatus
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProvider
import com.dynatrace.android.sessionreplay.core.manager.model.SelfMonitoringFlags
import com.dynatrace.android.sessionreplay.core.usecases.UseCaseNoParamsNorResult
import com.dynatrace.android.sessionreplay.core.usecases.session.GetAllSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionPartiallySentUseCase
import com.dynatrace.android.sessionreplay.model.Session

internal class SyncJobsUseCase(
    private val getAllSessionsUseCase: GetAllSessionsUseCase,
    private val syncSessionDataJobsUseCase: SyncSessionDataJobsUseCase,
    private val syncSessionScreenshotJobsUseCase: SyncSessionScreenshotJobsUseCase,
    private val syncSessionSelfMonitoringDataUseCase: SyncSessionSelfMonitoringDataUseCase,
    private val updateSessionPartiallySentUseCase: UpdateSessionPartiallySentUseCase,
    private val networkStatusProvider: NetworkStatusProvider,
    private val networkConfig: NetworkConfiguration,
    private val tenantConfiguration: TenantConfiguration,
) : UseCaseNoParamsNorResult {

    /**
     * Cleared by any Stopped result, or by a Finished result with fewer successes than jobs; it is
     * reset to true only at the start of each run.
     */
    private var canContinue: Boolean = true

    override fun start() {
        canContinue = true
        val networkStatus = networkStatusProvider.networkStatus

        if (networkStatus.isDisconnected()) {
            DTLogger.info("Device has no internet connection, ignoring sync.")
            return
        }

        // Only TransmissionMode.ALWAYS lets screenshots go over a metered link; data jobs and
        // self-monitoring data are sent on any connection that is not disconnected.
        val allowMeteredTransmission = networkConfig.transmissionMode == TransmissionMode.ALWAYS

        getAllSessionsUseCase.start().forEach { session ->
            syncDataJobs(session)

            if (networkStatus.isUnmetered() || allowMeteredTransmission) {
                syncScreenshotJobs(session)
            } else {
                DTLogger.info("Device is on a metered connection, ignoring screenshot sync.")
            }

            syncSelfMonitoringData(session.visitId)
        }
    }

    private fun syncDataJobs(session: Session) {
        if (!canContinue) return

        val result = syncSessionDataJobsUseCase.start(session.visitId)
        handleSessionJobsResult(result, session)
    }

    private fun syncScreenshotJobs(session: Session) {
        if (!canContinue) return

        val result = syncSessionScreenshotJobsUseCase.start(session.visitId)
        handleSessionJobsResult(result, session)
    }

    private fun handleSessionJobsResult(result: SyncJobsResult, session: Session) {
        when (result) {
            is SyncJobsResult.Stopped -> canContinue = false
            is SyncJobsResult.Finished -> {
                // Marks the session as partially sent on the first batch that delivered anything:
                // Finished(totalJobs = 5, successJobs = 3) triggers the update, while Finished(0,
                // 0) does not.
                if (!session.isPartiallySent && result.successJobs > 0) {
                    updateSessionPartiallySentUseCase.start(
                        UpdateSessionPartiallySentUseCase.Params(
                            session.visitId,
                            true,
                        ),
                    )
                }
                // Finished(5, 3) halts the rest of the pass, while an empty batch, Finished(0, 0),
                // counts as complete and lets the pass go on.
                if (result.successJobs != result.totalJobs) {
                    canContinue = false
                }
            }
        }
    }

    private fun syncSelfMonitoringData(visitId: String) {
        if (!canContinue) return

        syncSessionSelfMonitoringDataUseCase.start(
            SyncSessionSelfMonitoringDataUseCase.Params(
                visitId,
                SelfMonitoringFlags(tenantConfiguration.selfMonitoringFlags),
            ),
        )
    }

    private fun NetworkStatus.isDisconnected() = this == NetworkStatus.NO_CONNECTION

    private fun NetworkStatus.isUnmetered() = this == NetworkStatus.UNMETERED_CONNECTION
}
