/*
 * Assembles a SyncCurrentSessionUseCase. Its collaborators come from the session, beacon, session
 * chunk, event, screenshot job, data job and sync factories, and the tenant configuration is
 * passed straight through.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session.factories

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.beacon.factories.BeaconUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.datajob.factories.DataJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.event.factories.EventUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.SyncCurrentSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.factories.SessionChunkUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.sync.factories.SyncUseCaseFactory

/**
 * Holds only the injected factories and configuration, and caches no use case.
 */
internal class CurrentSessionUseCaseFactory(
    private val sessionUseCaseFactory: SessionUseCaseFactory,
    private val tenantConfiguration: TenantConfiguration,
    private val beaconUseCaseFactory: BeaconUseCaseFactory,
    private val sessionChunkUseCaseFactory: SessionChunkUseCaseFactory,
    private val syncUseCaseFactory: SyncUseCaseFactory,
    private val dataJobUseCaseFactory: DataJobUseCaseFactory,
    private val eventUseCaseFactory: EventUseCaseFactory,
    private val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory
) {
    /**
     * Each call constructs a new SyncCurrentSessionUseCase. The arguments are positional, so their
     * order must match that constructor's parameter list, and swapping two use cases of compatible
     * types would not be caught.
     */
    fun getSyncCurrentSessionUseCase() = SyncCurrentSessionUseCase(
        sessionUseCaseFactory.getGetSessionUseCase(),
        beaconUseCaseFactory.getBuildBeaconsFromJSONUseCase(),
        sessionChunkUseCaseFactory.getCreateSessionChunkUseCase(),
        beaconUseCaseFactory.getSendBeaconUseCase(),
        eventUseCaseFactory.getRemoveAllEventUseCase(),
        screenshotJobUseCaseFactory.saveScreenshotJobUseCase(),
        dataJobUseCaseFactory.saveDataJobUseCase(),
        syncUseCaseFactory.syncScreenshotJobUseCase(),
        syncUseCaseFactory.getSendBeaconErrorHandler(),
        tenantConfiguration
    )
}
