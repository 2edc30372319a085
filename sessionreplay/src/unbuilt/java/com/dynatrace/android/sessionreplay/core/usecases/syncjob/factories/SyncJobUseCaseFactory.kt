/*
 * Builds CreateSyncJobsUseCase from five separate factories, one per dependency, so callers need
 * only this factory instead of the session, data job, screenshot job, beacon and session chunk
 * factories.
 */
package com.dynatrace.android.sessionreplay.core.usecases.syncjob.factories

import com.dynatrace.android.sessionreplay.core.usecases.beacon.factories.BeaconUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.datajob.factories.DataJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.SessionUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.factories.SessionChunkUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.CreateSyncJobsUseCase

internal class SyncJobUseCaseFactory(
    private val sessionUseCaseFactory: SessionUseCaseFactory,
    private val dataJobFactory: DataJobUseCaseFactory,
    private val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory,
    private val beaconUseCaseFactory: BeaconUseCaseFactory,
    private val sessionChunkUseCaseFactory: SessionChunkUseCaseFactory
) {
    /**
     * Returns a new use case on each call. The data job and screenshot job savers come from
     * factory methods called on every invocation. The other three dependencies are read from
     * factory properties.
     */
    fun createSyncJobsUseCase(): CreateSyncJobsUseCase {
        return CreateSyncJobsUseCase(
            getSessionUseCase = sessionUseCaseFactory.getSessionUseCase,
            saveDataJobUseCase = dataJobFactory.saveDataJobUseCase(),
            saveScreenshotJobUseCase = screenshotJobUseCaseFactory.saveScreenshotJobUseCase(),
            buildBeaconsFromJSONUseCase = beaconUseCaseFactory.buildBeaconsFromJSONUseCase,
            saveSessionChunksUseCase = sessionChunkUseCaseFactory.createSessionChunkUseCase
        )
    }
}
