/*
 * Builds composite use cases and flows by wiring data-access operations from operationsFactory,
 * serializers from serializationUseCaseFactory, and the collaborators passed to the constructor.
 * No getter caches its result: each call constructs a new object, and getters call one another, so
 * one request builds a whole tree of fresh instances. What every tree shares is the constructor
 * state: the same configurationController, networkStatusProvider, sessionStopHandler, retryManager
 * and timeProvider reach every instance built here. The factory keeps no mutable state, so getters
 * may be called in any order. The getter calls form no cycle, and a new dependency that led back
 * to its own getter would recurse until the stack overflows.
 */
package com.dynatrace.android.sessionreplay.core.injection

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProvider
import com.dynatrace.android.sessionreplay.core.executor.services.NewSessionStopHandler
import com.dynatrace.android.sessionreplay.core.manager.RetryManager
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandler
import com.dynatrace.android.sessionreplay.core.manager.SessionErrorHandlerImpl
import com.dynatrace.android.sessionreplay.core.manager.SessionStopper
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackRageTapUseCase
import com.dynatrace.android.sessionreplay.core.usecases.flow.AppBackgroundedFlow
import com.dynatrace.android.sessionreplay.core.usecases.flow.CrashFlow
import com.dynatrace.android.sessionreplay.core.usecases.flow.NewSessionFlow
import com.dynatrace.android.sessionreplay.core.usecases.flow.SchedulerFlow
import com.dynatrace.android.sessionreplay.core.usecases.flow.StopFlow
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.FreeUpSpaceUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetAllActiveScreenshotIdsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.MoveScreenshotFromTmpUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.StoreScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.StoreScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CheckSessionExpiredUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanAllDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.LogSessionScreenshotCountUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.ProcessAllSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.ProcessOldSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.RefreshAllSessionsEndTimeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.RefreshSessionEndTimeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.RemoveInvalidSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.DeleteAllSyncDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncCurrentSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncSessionDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncSessionScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sync.SyncSessionSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.CheckSessionEmptyUseCase
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.CreateSyncJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.trim.TrimEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.trim.TrimSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.user.ProcessCrashUseCase
import com.dynatrace.android.sessionreplay.core.utils.TimeHelper
import com.dynatrace.android.sessionreplay.core.utils.TimeProvider

// this class contains UseCase combinations built from other UseCases
internal class ComplexUseCaseFactory(
    private val operationsFactory: DataAccessUseCaseFactory,
    private val serializationUseCaseFactory: SerializationUseCaseFactory,
    private val configurationController: ConfigurationController,
    private val networkStatusProvider: NetworkStatusProvider,
    private val sessionStopHandler: NewSessionStopHandler,
    private val retryManager: RetryManager,
    private val timeProvider: TimeProvider
) {

    /**
     * Pairs the session trim with a screenshot purge; both are built fresh here, so this purge is
     * a different object from the ones other use cases hold.
     */
    fun getPurgeSessionUseCase(): PurgeSessionUseCase {
        return PurgeSessionUseCase(
            getTrimSessionUseCase(),
            getPurgeScreenshotsUseCase()
        )
    }

    /**
     * Combines deleting all sessions and the self-monitoring data with its own screenshot purge;
     * StopFlow takes it together with the single-session clean.
     */
    fun getCleanAllDataUseCase(): CleanAllDataUseCase {
        return CleanAllDataUseCase(
            operationsFactory.deleteAllSessionsUseCase,
            getPurgeScreenshotsUseCase(),
            operationsFactory.cleanSelfMonitoringUseCase
        )
    }

    /**
     * Joins the single-session delete with a new screenshot purge; FreeUpSpace, ProcessCrash,
     * RemoveInvalidSessions and StopFlow each receive a separate instance.
     */
    fun getCleanSessionUseCase(): CleanSessionUseCase {
        return CleanSessionUseCase(
            operationsFactory.deleteSessionUseCase,
            getPurgeScreenshotsUseCase()
        )
    }

    /**
     * Groups the delete-all operations for data jobs and screenshot jobs with a screenshot purge;
     * every handler from getSessionErrorHandler owns one of these.
     */
    fun getDeleteAllSyncDataUseCase(): DeleteAllSyncDataUseCase {
        return DeleteAllSyncDataUseCase(
            operationsFactory.deleteAllDataJobsUseCase,
            operationsFactory.deleteAllScreenshotJobsUseCase,
            getPurgeScreenshotsUseCase()
        )
    }

    /**
     * Common leaf of the clean, purge, sync-error and free-space chains, so changing what it is
     * built from changes all of them at once.
     */
    fun getPurgeScreenshotsUseCase(): PurgeScreenshotsUseCase {
        return PurgeScreenshotsUseCase(
            getGetAllActiveScreenshotIdsUseCase(),
            operationsFactory.deleteAllScreenshotsUseCase
        )
    }

    /**
     * Wires the all-events read and the all-screenshot-jobs read into the lookup that
     * PurgeScreenshotsUseCase receives.
     */
    fun getGetAllActiveScreenshotIdsUseCase(): GetAllActiveScreenshotIdsUseCase {
        return GetAllActiveScreenshotIdsUseCase(
            operationsFactory.getAllEventsUseCase,
            operationsFactory.getAllScreenshotJobsUseCase
        )
    }

    /**
     * Combines saving a screenshot job with reading and saving session images; both
     * getCreateSyncJobsUseCase and getSyncCurrentSessionUseCase build their own copy.
     */
    fun getStoreScreenshotJobUseCase(): StoreScreenshotJobUseCase {
        return StoreScreenshotJobUseCase(
            operationsFactory.saveScreenshotJobUseCase,
            operationsFactory.getSessionImagesUseCase,
            operationsFactory.saveSessionImageUseCase
        )
    }

    /**
     * Gathers the session, event, log and device-info serializers, the log read by visit id and
     * the configuration controller into one chunk builder.
     */
    fun getCreateSessionChunkUseCase(): CreateSessionChunkUseCase {
        return CreateSessionChunkUseCase(
            serializationUseCaseFactory.serializeSessionUseCase,
            serializationUseCaseFactory.serializeEventUseCase,
            serializationUseCaseFactory.serializeLogUseCase,
            operationsFactory.getLogsByVisitIdUseCase,
            serializationUseCaseFactory.serializeDeviceInfoUseCase,
            configurationController
        )
    }

    /**
     * Builds its own screenshot-job store and chunk builder, next to the session read, the
     * data-job save and the JSON beacon builder.
     */
    fun getCreateSyncJobsUseCase(): CreateSyncJobsUseCase {
        return CreateSyncJobsUseCase(
            operationsFactory.getSessionUseCase,
            operationsFactory.saveDataJobUseCase,
            getStoreScreenshotJobUseCase(),
            operationsFactory.buildBeaconsFromJSONUseCase,
            getCreateSessionChunkUseCase()
        )
    }

    /**
     * The largest graph here: besides direct operations it builds an expiry check, a chunk
     * builder, a screenshot-job store, a screenshot-job sync and two SessionErrorHandlerImpl
     * instances, one passed directly and one inside the screenshot-job sync.
     */
    fun getSyncCurrentSessionUseCase(): SyncCurrentSessionUseCase {
        return SyncCurrentSessionUseCase(
            operationsFactory.getSessionUseCase,
            operationsFactory.updateSessionLastEventTimeUseCase,
            getCheckSessionExpiredUseCase(),
            operationsFactory.updateSessionPartiallySentUseCase,
            operationsFactory.buildBeaconsFromJSONUseCase,
            getCreateSessionChunkUseCase(),
            operationsFactory.sendBeaconUseCase,
            operationsFactory.deleteEventsUseCase,
            getStoreScreenshotJobUseCase(),
            operationsFactory.saveDataJobUseCase,
            getSyncSessionScreenshotJobsUseCase(),
            getSessionErrorHandler()
        )
    }

    /**
     * configurationController fills two separate parameters, so one object serves both roles; the
     * data-job, screenshot-job and self-monitoring syncs each build their own error handler,
     * giving three handlers per call.
     */
    fun getSyncJobsUseCase(): SyncJobsUseCase {
        return SyncJobsUseCase(
            operationsFactory.getAllSessionsUseCase,
            getSyncSessionDataJobsUseCase(),
            getSyncSessionScreenshotJobsUseCase(),
            getSyncSessionSelfMonitoringDataUseCase(),
            operationsFactory.updateSessionPartiallySentUseCase,
            networkStatusProvider,
            configurationController,
            configurationController
        )
    }

    /**
     * Wires the beacon send and the data-job delete with an error handler of its own.
     */
    fun getSyncDataJobUseCase(): SyncDataJobUseCase {
        return SyncDataJobUseCase(
            operationsFactory.sendBeaconUseCase,
            operationsFactory.deleteDataJobUseCase,
            getSessionErrorHandler()
        )
    }

    /**
     * Pairs the read of a session's data jobs with a newly built SyncDataJobUseCase.
     */
    fun getSyncSessionDataJobsUseCase(): SyncSessionDataJobsUseCase {
        return SyncSessionDataJobsUseCase(
            operationsFactory.getSessionDataJobsUseCase,
            getSyncDataJobUseCase()
        )
    }

    /**
     * Combines the screenshot-job and screenshot reads, the byte-array beacon builder, the beacon
     * send and the screenshot-job delete with its own error handler.
     */
    fun getSyncSessionScreenshotJobsUseCase(): SyncSessionScreenshotJobsUseCase {
        return SyncSessionScreenshotJobsUseCase(
            operationsFactory.getSessionScreenshotJobsUseCase,
            operationsFactory.getScreenshotUseCase,
            operationsFactory.buildBeaconsFromByteArrayUseCase,
            operationsFactory.sendBeaconUseCase,
            operationsFactory.deleteScreenshotJobUseCase,
            getSessionErrorHandler()
        )
    }

    /**
     * Same shape as the other sync use cases: read, beacon build, delete and send operations plus
     * a private error handler.
     */
    fun getSyncSessionSelfMonitoringDataUseCase(): SyncSessionSelfMonitoringDataUseCase {
        return SyncSessionSelfMonitoringDataUseCase(
            operationsFactory.getSessionSelfMonitoringDataUseCase,
            operationsFactory.buildBeaconFromSelfMonitoringDataUseCase,
            operationsFactory.deleteSelfMonitoringDataUseCase,
            operationsFactory.sendBeaconUseCase,
            getSessionErrorHandler()
        )
    }

    /**
     * Each stopper is new, but all of them wrap the single sessionStopHandler from the
     * constructor.
     */
    fun getSessionStopper(): SessionStopper {
        return SessionStopper(sessionStopHandler)
    }

    /**
     * Called from four getters; every handler gets its own DeleteAllSyncDataUseCase, with a full
     * purge chain inside, and its own SessionStopper, while retryManager is the one object shared
     * by all.
     */
    fun getSessionErrorHandler(): SessionErrorHandler {
        return SessionErrorHandlerImpl(
            getDeleteAllSyncDataUseCase(),
            getSessionStopper(),
            retryManager
        )
    }

    /**
     * The tmp-screenshot move builds StoreScreenshotUseCase and through it FreeUpSpaceUseCase, so
     * every call here constructs the whole space-freeing chain.
     */
    fun getTrackEventUseCase(): TrackEventUseCase {
        return TrackEventUseCase(
            operationsFactory.saveEventUseCase,
            operationsFactory.getSessionUseCase,
            getMoveScreenshotFromTmpUseCase()
        )
    }

    /**
     * Built only from direct operations: the event read between two system times and the rage-tap
     * touch update.
     */
    fun getTrackRageTapUseCase(): TrackRageTapUseCase {
        return TrackRageTapUseCase(
            operationsFactory.getAllEventsBetweenSystemTimesUseCase,
            operationsFactory.updateRageTapTouchesUseCase
        )
    }

    /**
     * Links saving a screenshot with a fresh FreeUpSpaceUseCase and the log save.
     */
    fun getStoreScreenshotUseCase(): StoreScreenshotUseCase {
        return StoreScreenshotUseCase(
            operationsFactory.saveScreenshotUseCase,
            getFreeUpSpaceUseCase(),
            operationsFactory.saveLogUseCase
        )
    }

    /**
     * Ends up with two PurgeScreenshotsUseCase instances, one inside the clean-session use case
     * and one passed directly, plus its own SessionStopper and the image-fit check.
     */
    fun getFreeUpSpaceUseCase(): FreeUpSpaceUseCase {
        return FreeUpSpaceUseCase(
            operationsFactory.getAllSessionsUseCase,
            getCleanSessionUseCase(),
            getSessionStopper(),
            operationsFactory.checkImageCanFitUseCase,
            getPurgeScreenshotsUseCase()
        )
    }

    /**
     * Sits between the tmp-screenshot read and delete operations and a new StoreScreenshotUseCase.
     */
    fun getMoveScreenshotFromTmpUseCase(): MoveScreenshotFromTmpUseCase {
        return MoveScreenshotFromTmpUseCase(
            operationsFactory.getTmpScreenshotUseCase,
            getStoreScreenshotUseCase(),
            operationsFactory.deleteTmpScreenshotUseCase
        )
    }

    /**
     * Builds a purge, sync-job creation, session clean, end-time refresh and screenshot-count
     * logger, each with its own nested instances; CrashFlow receives the result.
     */
    fun getProcessCrashUseCase(): ProcessCrashUseCase {
        return ProcessCrashUseCase(
            getPurgeSessionUseCase(),
            getCreateSyncJobsUseCase(),
            operationsFactory.getSessionUseCase,
            getCleanSessionUseCase(),
            operationsFactory.deleteEventsUseCase,
            operationsFactory.updateSessionDidCrashUseCase,
            getRefreshSessionEndTimeUseCase(),
            operationsFactory.getAllEventsByVisitIdUseCase,
            getLogSessionScreenshotCountUseCase()
        )
    }

    /**
     * Feeds the events read by visit id into a new TrimEventsUseCase, with the event delete and
     * the log save.
     */
    fun getTrimSessionUseCase(): TrimSessionUseCase {
        return TrimSessionUseCase(
            operationsFactory.getAllEventsByVisitIdUseCase,
            getTrimEventsUseCase(),
            operationsFactory.deleteEventsUseCase,
            operationsFactory.saveLogUseCase
        )
    }

    /**
     * Takes no dependencies, yet each call still returns a new instance.
     */
    fun getTrimEventsUseCase(): TrimEventsUseCase {
        return TrimEventsUseCase()
    }

    /**
     * Joins the events read by visit id with the last-event-time update of the session.
     */
    fun getRefreshSessionEndTimeUseCase(): RefreshSessionEndTimeUseCase {
        return RefreshSessionEndTimeUseCase(
            operationsFactory.getAllEventsByVisitIdUseCase,
            operationsFactory.updateSessionLastEventTimeUseCase
        )
    }

    /**
     * Receives one newly built RefreshSessionEndTimeUseCase together with the all-sessions read.
     */
    fun getRefreshAllSessionsEndTimeUseCase(): RefreshAllSessionsEndTimeUseCase {
        return RefreshAllSessionsEndTimeUseCase(
            operationsFactory.getAllSessionsUseCase,
            getRefreshSessionEndTimeUseCase()
        )
    }

    /**
     * Built from three reads: events by visit id, session data jobs and session screenshot jobs.
     */
    fun getCheckSessionEmptyUseCase(): CheckSessionEmptyUseCase {
        return CheckSessionEmptyUseCase(
            operationsFactory.getAllEventsByVisitIdUseCase,
            operationsFactory.getSessionDataJobsUseCase,
            operationsFactory.getSessionScreenshotJobsUseCase
        )
    }

    /**
     * Each call builds its own expiry check.
     */
    fun getRemoveInvalidSessionsUseCase(): RemoveInvalidSessionsUseCase {
        // The clean-session and empty checks are fresh here too, so SchedulerFlow and
        // ProcessOldSessionsUseCase never hold the same instances.
        return RemoveInvalidSessionsUseCase(
            operationsFactory.getAllSessionsUseCase,
            getCleanSessionUseCase(),
            getCheckSessionExpiredUseCase(),
            getCheckSessionEmptyUseCase()
        )
    }

    /**
     * Each call wraps a new TimeHelper around the one shared timeProvider, so every expiry check
     * reads time from the same source.
     */
    fun getCheckSessionExpiredUseCase(): CheckSessionExpiredUseCase {
        // Only the TimeHelper wrapper is new; configurationController is the same object all other
        // use cases from this factory receive.
        return CheckSessionExpiredUseCase(
            TimeHelper(timeProvider),
            configurationController
        )
    }

    /**
     * Builds its own sync-job creation next to the session and event reads and the event delete.
     */
    fun getProcessAllSessionsUseCase(): ProcessAllSessionsUseCase {
        return ProcessAllSessionsUseCase(
            operationsFactory.getAllSessionsUseCase,
            getCreateSyncJobsUseCase(),
            operationsFactory.getAllEventsByVisitIdUseCase,
            operationsFactory.deleteEventsUseCase
        )
    }

    /**
     * Its three parts each hold their own GetAllSessions use case rather than sharing one list.
     */
    fun getProcessOldSessionsUseCase(): ProcessOldSessionsUseCase {
        // NewSessionFlow is the only caller of this getter in the factory.
        return ProcessOldSessionsUseCase(
            getRefreshAllSessionsEndTimeUseCase(),
            getRemoveInvalidSessionsUseCase(),
            getProcessAllSessionsUseCase()
        )
    }

    fun getLogSessionScreenshotCountUseCase(): LogSessionScreenshotCountUseCase {
        return LogSessionScreenshotCountUseCase()
    }

    /**
     * Combines old-session processing and job sync with the session save operation.
     */
    fun getNewSessionFlow(): NewSessionFlow {
        return NewSessionFlow(
            getProcessOldSessionsUseCase(),
            getSyncJobsUseCase(),
            operationsFactory.saveSessionUseCase
        )
    }

    /**
     * It creates several error handlers, one per sync use case that needs one.
     */
    fun getSchedulerFlow(): SchedulerFlow {
        // getSyncJobsUseCase builds three handlers and getSyncCurrentSessionUseCase two, so each
        // call creates five SessionErrorHandlerImpl instances, all on the same retryManager; the
        // invalid-session removal and the current-session sync also hold two separate expiry
        // checks.
        return SchedulerFlow(
            getRemoveInvalidSessionsUseCase(),
            getSyncJobsUseCase(),
            getSyncCurrentSessionUseCase()
        )
    }

    /**
     * The crash processing and the job sync get separate object trees, with no instance shared
     * between them.
     */
    fun getCrashFlow(): CrashFlow {
        return CrashFlow(getProcessCrashUseCase(), getSyncJobsUseCase())
    }

    /**
     * Holds only a new SyncJobsUseCase, with its three error handlers.
     */
    fun getAppBackgroundedFlow(): AppBackgroundedFlow {
        return AppBackgroundedFlow(getSyncJobsUseCase())
    }

    /**
     * Gets a clean-all and a clean-session use case, each with its own screenshot purge.
     */
    fun getStopFlow(): StopFlow {
        return StopFlow(getCleanAllDataUseCase(), getCleanSessionUseCase())
    }
}
