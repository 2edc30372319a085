/*
 * Runs one sync pass over stored session replay data and decides which parts to upload based on
 * the current network status and the configured transmission mode. start reads the network status
 * once and picks one of three paths. With no connection nothing is synced. On a metered network
 * where transmission is limited to unmetered networks, screenshot jobs are skipped but data jobs
 * and self-monitoring data still go out. In every other case all three sync use cases run in a
 * fixed order, each given the tenant's retention time.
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

internal class SyncUseCase(
    private val syncAllDataJobUseCase: SyncAllDataJobsUseCase,
    private val syncScreenshotJobUseCase: SyncScreenshotJobsUseCase,
    private val syncSelfMonitoringDataUseCase: SyncSelfMonitoringDataUseCase,
    private val networkStatusProvider: NetworkStatusProvider,
    private val networkConfig: NetworkConfiguration,
    private val tenantConfig: TenantConfiguration
) : UseCaseNoParamsNorResult {
    /**
     * Disconnection is checked before the metered case, so with no connection none of the three
     * sync use cases is started.
     */
    override fun start() {
        val currentNetworkStatus = networkStatusProvider.getNetworkStatus()
        when {
            isDisconnected(currentNetworkStatus) -> {
                DTLogger.info("Device has no internet connection, ignoring sync.")
            }
            // This branch is taken only when both conditions hold; for example, a metered
            // connection with any other transmission mode falls through to the full sync below,
            // screenshots included.
            isOnMeteredConnection(currentNetworkStatus, networkConfig.transmissionMode) -> {
                DTLogger.info("Device is on a metered connection, ignoring screenshot sync.")
                syncDataJobs()
                syncSelfMonitoringData()
            }
            else -> {
                // Order is data jobs, then screenshots, then self-monitoring; each call is a plain
                // sequential call, so a later step starts only after the earlier start returns.
                syncDataJobs()
                syncScreenshotJobs()
                syncSelfMonitoringData()
            }
        }
    }

    /**
     * Each sync helper passes the same tenant retention time, so every data kind is bound by one
     * retention limit read at call time.
     */
    private fun syncDataJobs() {
        syncAllDataJobUseCase.start(
            SyncAllDataJobsUseCase.Params(retentionTimeInMillis = tenantConfig.retentionTimeInMillis)
        )
    }
    private fun syncScreenshotJobs() {
        syncScreenshotJobUseCase.start(
            SyncScreenshotJobsUseCase.Params(retentionTimeInMillis = tenantConfig.retentionTimeInMillis)
        )
    }
    /**
     * The raw tenant flags are wrapped in a SelfMonitoringFlags on every call, so changes to the
     * tenant configuration are picked up on the next sync.
     */
    private fun syncSelfMonitoringData() {
        syncSelfMonitoringDataUseCase.start(
            SyncSelfMonitoringDataUseCase.Params(
                maxRetentionTimeInMillis = tenantConfig.retentionTimeInMillis,
                selfMonitoringFlags = SelfMonitoringFlags(tenantConfig.selfMonitoringFlags)
            )
        )
    }

    /**
     * Only NO_CONNECTION counts as disconnected; any other status, metered or not, lets the sync
     * proceed.
     */
    private fun isDisconnected(connectionStatus: NetworkStatus) =
        connectionStatus == NetworkStatus.NO_CONNECTION

    // Screenshots are only held back on metered networks when transmission is restricted to unmetered ones
    private fun isOnMeteredConnection(
        connectionStatus: NetworkStatus,
        transmissionMode: TransmissionMode
    ) = connectionStatus == NetworkStatus.METERED_CONNECTION &&
        transmissionMode == TransmissionMode.NOT_METERED_NETWORK
}
