/*
 * Creates session-related use cases on demand. The simple ones get the shared SessionRepository
 * directly, while the composite ones are built from sibling getters here and from the log, purge,
 * session chunk, beacon, screenshot job and data job factories. Each getter constructs its
 * top-level use case anew on every call, so callers never share an instance through this factory.
 */
package com.dynatrace.android.sessionreplay.core.usecases.session.factories

import com.dynatrace.android.sessionreplay.core.usecases.beacon.factories.BeaconUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.datajob.factories.DataJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.purge.factories.PurgeUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.DeleteAllSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.DeleteSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetAllSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.ProcessPreviousSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SaveSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.factories.SessionChunkUseCaseFactory
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository

/**
 * Every repository-backed use case built here shares the single sessionRepository passed in.
 */
internal class SessionUseCaseFactory(
    private val sessionRepository: SessionRepository,
    private val logUseCaseFactory: LogUseCaseFactory,
    private val sessionChunkUseCaseFactory: SessionChunkUseCaseFactory,
    private val purgeUseCaseFactory: PurgeUseCaseFactory,
    private val beaconUseCaseFactory: BeaconUseCaseFactory,
    private val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory,
    private val dataJobUseCaseFactory: DataJobUseCaseFactory
) {
    /**
     * Besides the repository, GetSessionUseCase receives the save-log use case from the log
     * factory.
     */
    fun getGetSessionUseCase() = GetSessionUseCase(sessionRepository, logUseCaseFactory.saveLogUseCase())

    fun getGetAllSessionsUseCase() = GetAllSessionsUseCase(sessionRepository)

    fun getDeleteAllSessionsUseCase() = DeleteAllSessionsUseCase(sessionRepository)

    fun getDeleteSessionUseCase() = DeleteSessionUseCase(sessionRepository)

    fun getSaveSessionUseCase() = SaveSessionUseCase(sessionRepository)

    fun getUpdateSessionVisitIdUseCase() = UpdateSessionVisitIdUseCase(sessionRepository)

    /**
     * Combines a freshly built DeleteSessionUseCase from getDeleteSessionUseCase with the purge
     * factory's screenshot purge use case.
     */
    fun getCleanSessionUseCase() = CleanSessionUseCase(
        getDeleteSessionUseCase(),
        purgeUseCaseFactory.purgeScreenshotsUseCase()
    )

    /**
     * Returns a ProcessPreviousSessionsUseCase composed of a fresh GetAllSessionsUseCase, the
     * session chunk factory's CreateSessionChunkUseCase, the beacon factory's JSON beacon builder,
     * and the screenshot job and data job save use cases.
     */
    fun getManagePreviousSessionsUseCase() = ProcessPreviousSessionsUseCase(
        getGetAllSessionsUseCase(),
        sessionChunkUseCaseFactory.getCreateSessionChunkUseCase(),
        beaconUseCaseFactory.getBuildBeaconsFromJSONUseCase(),
        screenshotJobUseCaseFactory.saveScreenshotJobUseCase(),
        dataJobUseCaseFactory.saveDataJobUseCase()
    )
}
