/*
 * Builds the object graph behind SyncUseCase from the smaller per-feature factories plus the
 * network and tenant configuration it was given. syncUseCase assembles three sync use cases (data
 * jobs, screenshot jobs, self-monitoring data) and hands them to SyncUseCase along with the shared
 * provider and configurations. Every builder method creates new instances on each call, and none
 * of them stores state, so call order does not matter. Each sync use case that sends beacons gets
 * its own BeaconErrorHandler, and each handler wraps a fresh DeleteAllSyncDataUseCase that can
 * wipe data jobs and screenshot jobs and purge screenshots.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync.factories

import com.dynatrace.android.sessionreplay.core.configuration.NetworkConfiguration
import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProvider
import com.dynatrace.android.sessionreplay.core.executor.TaskManagerImpl
import com.dynatrace.android.sessionreplay.core.manager.BeaconErrorHandler
import com.dynatrace.android.sessionreplay.core.manager.BeaconErrorHandlerImpl
import com.dynatrace.android.sessionreplay.core.usecases.beacon.factories.BeaconUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.datajob.factories.DataJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.purge.factories.PurgeUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories.ScreenshotUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.factories.SelfMonitoringUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.sync.DeleteAllSyncDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncAllDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncUseCase

internal class SyncUseCaseFactory(
    private val screenshotUseCaseFactory: ScreenshotUseCaseFactory,
    private val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory,
    private val dataJobUseCaseFactory: DataJobUseCaseFactory,
    private val selfMonitoringUseCaseFactory: SelfMonitoringUseCaseFactory,
    private val beaconUseCaseFactory: BeaconUseCaseFactory,
    private val purgeUseCaseFactory: PurgeUseCaseFactory,
    private val networkStatusProvider: NetworkStatusProvider,
    private val networkConfiguration: NetworkConfiguration,
    private val tenantConfiguration: TenantConfiguration
) {
    /**
     * Each call builds a completely new graph of sync use cases, while the network status provider
     * and both configuration objects are the same instances passed to this factory.
     */
    fun syncUseCase(): SyncUseCase = SyncUseCase(
        syncAllDataJobUseCase = syncAllDataJobsUseCase(),
        syncScreenshotJobUseCase = syncScreenshotJobUseCase(),
        syncSelfMonitoringDataUseCase = syncSelfMonitoringDataUseCase(),
        networkStatusProvider = networkStatusProvider,
        networkConfig = networkConfiguration,
        tenantConfig = tenantConfiguration
    )

    /**
     * Combines lookup of all stored data jobs with the per-job sync step built below.
     */
    private fun syncAllDataJobsUseCase(): SyncAllDataJobsUseCase =
        SyncAllDataJobsUseCase(
            getAllDataJobsUseCase = dataJobUseCaseFactory.getDataJobUseCase(),
            syncDataJobUseCase = syncDataJobUseCase()
        )

    /**
     * Public and called once per beacon-sending use case, so every consumer gets a separate
     * handler and a separate DeleteAllSyncDataUseCase. TaskManagerImpl is referenced as a value
     * rather than constructed, so the same instance is shared by all handlers.
     */
    fun getSendBeaconErrorHandler(): BeaconErrorHandler =
        BeaconErrorHandlerImpl(
            deleteAllSyncDataUseCase = deleteAllSyncDataUseCase(),
            taskManager = TaskManagerImpl
        )

    /**
     * A single data job is synced using a send-beacon use case, a delete-data-job use case and its
     * own error handler, each obtained by a separate factory call.
     */
    private fun syncDataJobUseCase(): SyncDataJobUseCase =
        SyncDataJobUseCase(
            sendBeaconUseCase = beaconUseCaseFactory.getSendBeaconUseCase(),
            deleteDataJobUseCase = dataJobUseCaseFactory.deleteDataJobUseCase(),
            errorHandler = getSendBeaconErrorHandler()
        )

    /**
     * Public, unlike the other two sync builders. The screenshot path needs the most parts: stored
     * screenshot jobs, the screenshot bytes, beacons built from a byte array, sending, deleting
     * the job, and an error handler.
     */
    fun syncScreenshotJobUseCase(): SyncScreenshotJobsUseCase =
        SyncScreenshotJobsUseCase(
            getAllScreenshotJobsUseCase = screenshotJobUseCaseFactory.getAllScreenshotJobsUseCase(),
            getScreenshotUseCase = screenshotUseCaseFactory.getScreenshotUseCase(),
            buildBeaconsFromByteArrayUseCase = beaconUseCaseFactory.getBuildBeaconsFromByteArrayUseCase(),
            sendBeaconUseCase = beaconUseCaseFactory.getSendBeaconUseCase(),
            deleteScreenshotJobUseCase = screenshotJobUseCaseFactory.deleteScreenshotJobUseCase(),
            beaconErrorHandler = getSendBeaconErrorHandler()
        )

    /**
     * Self-monitoring data is read, turned into a beacon, sent and deleted, with its own error
     * handler like the other two sync paths.
     */
    private fun syncSelfMonitoringDataUseCase(): SyncSelfMonitoringDataUseCase =
        SyncSelfMonitoringDataUseCase(
            getAllSelfMonitoringDataUseCase = selfMonitoringUseCaseFactory.getAllSelfMonitoringDataUseCase(),
            buildBeaconFromSelfMonitoringDataUseCase = beaconUseCaseFactory.getBuildBeaconFromSelfMonitoringDataUseCase(),
            deleteSelfMonitoringDataUseCase = selfMonitoringUseCaseFactory.deleteSelfMonitoringDataUseCase(),
            sendBeaconUseCase = beaconUseCaseFactory.getSendBeaconUseCase(),
            beaconErrorHandler = getSendBeaconErrorHandler()
        )

    /**
     * Combines the delete-all operations for data jobs and screenshot jobs with a screenshot
     * purge; the only caller here is getSendBeaconErrorHandler.
     */
    private fun deleteAllSyncDataUseCase(): DeleteAllSyncDataUseCase =
        DeleteAllSyncDataUseCase(
            deleteAllDataJobsUseCase = dataJobUseCaseFactory.deleteAllDataJobsUseCase(),
            deleteAllScreenshotJobsUseCase = screenshotJobUseCaseFactory.deleteAllScreenshotJobsUseCase(),
            purgeScreenshotJobUseCase = purgeUseCaseFactory.purgeScreenshotsUseCase()
        )
}
