/*
 * Builds the session replay's data-access use cases on demand, each wired to one of the
 * repositories, the API service, the configuration controller or the retry manager passed to the
 * constructor. Getters are grouped by the store they work on: logs, sessions, data jobs,
 * screenshot jobs, session images, images, events, self-monitoring, configuration and beacons.
 * Images are split between two ImageRepository instances, and each image getter is tied to one of
 * them. getSessionUseCase, getScreenshotUseCase, getTmpScreenshotUseCase and saveEventUseCase each
 * take a fresh SaveLogUseCase from saveLogUseCase. No getter depends on another having been read
 * first, and apiService and retryManager reach only sendBeaconUseCase.
 */
package com.dynatrace.android.sessionreplay.core.injection

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.connection.DynatraceAPIService
import com.dynatrace.android.sessionreplay.core.manager.RetryManager
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconFromSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromByteArrayUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.BuildBeaconsFromSessionChunkUseCase
import com.dynatrace.android.sessionreplay.core.usecases.beacon.SendBeaconUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveAgentConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveServerIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveTransmissionModeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteAllDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.DeleteDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.GetSessionDataJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.datajob.SaveDataJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.DeleteEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsBetweenSystemTimesUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.GetAllEventsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.SaveEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.UpdateRageTapTouchesUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.GetLogsByVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.CheckImageCanFitUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.DeleteAllScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.DeleteScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.GetScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.SaveScreenshotUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteAllScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.DeleteScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetAllScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.GetSessionScreenshotJobsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.SaveScreenshotJobUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.CleanSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.DeleteSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.GetSessionSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.SaveSelfMonitoringDataUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.DeleteAllSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.DeleteSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetAllSessionsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.GetSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SaveSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionDidCrashUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionLastEventTimeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionPartiallySentUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionStateUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.UpdateSessionVisitIdUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionimage.GetSessionImagesUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionimage.SaveSessionImageUseCase
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository
import com.dynatrace.android.sessionreplay.data.repositories.LogRepository
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.data.repositories.SessionImageRepository
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository

/**
 * Each getter here has no backing field, so every read builds a new use case. Two reads never
 * return the same instance, and callers that need one shared instance must keep it themselves. The
 * use cases only share the repositories, service, controller and retry manager passed to this
 * constructor.
 */
internal class DataAccessUseCaseFactory(
    private val dataJobRepository: DataJobRepository,
    private val screenshotJobRepository: ScreenshotJobRepository,
    private val sessionImageRepository: SessionImageRepository,
    private val sessionRepository: SessionRepository,
    private val eventRepository: EventRepository,
    private val logRepository: LogRepository,
    private val imageRepository: ImageRepository,
    private val tmpImageRepository: ImageRepository,
    private val selfMonitoringRepository: SelfMonitoringRepository,
    private val apiService: DynatraceAPIService,
    private val configurationController: ConfigurationController,
    private val retryManager: RetryManager,
) {

    // region Log
    val saveLogUseCase
        get(): SaveLogUseCase {
            // A new SaveLogUseCase is built on every read. It still writes through the single
            // logRepository, so all use cases that log, wherever they get it from, reach the same
            // store.
            return SaveLogUseCase(logRepository)
        }

    /**
     * This getter and saveLogUseCase are built on the same logRepository, so both work against one
     * log store no matter how many instances callers create.
     */
    val getLogsByVisitIdUseCase
        get(): GetLogsByVisitIdUseCase {
            return GetLogsByVisitIdUseCase(logRepository)
        }
    // endregion

    // region Session
    val getSessionUseCase
        get(): GetSessionUseCase {
            // The use case gets its own new SaveLogUseCase, built from the getter above, rather
            // than one held by the factory.
            return GetSessionUseCase(sessionRepository, saveLogUseCase)
        }

    /**
     * Unlike getSessionUseCase, this getter passes no SaveLogUseCase, only sessionRepository.
     */
    val getAllSessionsUseCase
        get(): GetAllSessionsUseCase {
            return GetAllSessionsUseCase(sessionRepository)
        }

    val deleteAllSessionsUseCase
        get(): DeleteAllSessionsUseCase {
            return DeleteAllSessionsUseCase(sessionRepository)
        }

    val deleteSessionUseCase
        get(): DeleteSessionUseCase {
            return DeleteSessionUseCase(sessionRepository)
        }

    /**
     * All ten getters in this region share sessionRepository, so a session saved through one
     * instance can be read through an instance of getSessionUseCase or getAllSessionsUseCase built
     * later.
     */
    val saveSessionUseCase
        get(): SaveSessionUseCase {
            return SaveSessionUseCase(sessionRepository)
        }

    /**
     * Each session field update has its own use case over the shared repository. The factory
     * imposes no order between visit id, state, last event time, partial send and crash updates,
     * so callers must order them.
     */
    val updateSessionVisitIdUseCase
        get(): UpdateSessionVisitIdUseCase {
            return UpdateSessionVisitIdUseCase(sessionRepository)
        }

    val updateSessionStateUseCase
        get(): UpdateSessionStateUseCase {
            return UpdateSessionStateUseCase(sessionRepository)
        }

    val updateSessionLastEventTimeUseCase
        get(): UpdateSessionLastEventTimeUseCase {
            return UpdateSessionLastEventTimeUseCase(sessionRepository)
        }

    val updateSessionPartiallySentUseCase
        get(): UpdateSessionPartiallySentUseCase {
            return UpdateSessionPartiallySentUseCase(sessionRepository)
        }

    val updateSessionDidCrashUseCase
        get(): UpdateSessionDidCrashUseCase {
            return UpdateSessionDidCrashUseCase(sessionRepository)
        }

    // endregion Session

    // region DataJob

    val getSessionDataJobsUseCase
        get(): GetSessionDataJobsUseCase {
            // dataJobRepository goes to these four getters alone, and none of the session use
            // cases above receive it. Data jobs have only a per-session read, with no get-all
            // counterpart here.
            return GetSessionDataJobsUseCase(dataJobRepository)
        }

    val saveDataJobUseCase
        get(): SaveDataJobUseCase {
            return SaveDataJobUseCase(dataJobRepository)
        }

    val deleteDataJobUseCase
        get(): DeleteDataJobUseCase {
            return DeleteDataJobUseCase(dataJobRepository)
        }

    val deleteAllDataJobsUseCase
        get(): DeleteAllDataJobsUseCase {
            return DeleteAllDataJobsUseCase(dataJobRepository)
        }
    // endregion DataJob

    // region ScreenshotJob

    val saveScreenshotJobUseCase
        get(): SaveScreenshotJobUseCase {
            // screenshotJobRepository is shared by the five getters in this region and no others.
            // Unlike data jobs, screenshot jobs have both a get-all read and a per-session read.
            return SaveScreenshotJobUseCase(screenshotJobRepository)
        }

    val getAllScreenshotJobsUseCase
        get(): GetAllScreenshotJobsUseCase {
            return GetAllScreenshotJobsUseCase(screenshotJobRepository)
        }

    val getSessionScreenshotJobsUseCase
        get(): GetSessionScreenshotJobsUseCase {
            return GetSessionScreenshotJobsUseCase(screenshotJobRepository)
        }

    val deleteScreenshotJobUseCase
        get(): DeleteScreenshotJobUseCase {
            return DeleteScreenshotJobUseCase(screenshotJobRepository)
        }

    val deleteAllScreenshotJobsUseCase
        get(): DeleteAllScreenshotJobsUseCase {
            return DeleteAllScreenshotJobsUseCase(screenshotJobRepository)
        }
    // endregion ScreenshotJob

    // region SessionImage

    val getSessionImagesUseCase
        get(): GetSessionImagesUseCase {
            // sessionImageRepository is a different type from ImageRepository and goes only to
            // these two getters, so none of the image or temporary image use cases below work on
            // it.
            return GetSessionImagesUseCase(sessionImageRepository)
        }

    val saveSessionImageUseCase
        get(): SaveSessionImageUseCase {
            return SaveSessionImageUseCase(sessionImageRepository)
        }
    // endregion SessionImage

    // region Image

    val saveScreenshotUseCase
        get(): SaveScreenshotUseCase {
            // This getter and checkImageCanFitUseCase both use imageRepository. Calling the fit
            // check and then this save works on one store, even though the two are separate
            // instances.
            return SaveScreenshotUseCase(imageRepository)
        }

    /**
     * This has the same type as saveScreenshotUseCase and differs only in the repository. Writes
     * go to tmpImageRepository, so images saved here are not seen by getScreenshotUseCase,
     * checkImageCanFitUseCase or deleteAllScreenshotsUseCase.
     */
    val saveTmpScreenshotUseCase
        get(): SaveScreenshotUseCase {
            // If imageRepository were passed here instead, temporary images would count in the fit
            // check and would be cleared by deleteAllScreenshotsUseCase.
            return SaveScreenshotUseCase(tmpImageRepository)
        }

    /**
     * The two GetScreenshotUseCase getters differ only in the repository they pass. Each also
     * builds a fresh SaveLogUseCase.
     */
    val getScreenshotUseCase
        get(): GetScreenshotUseCase {
            // This reads only from imageRepository. Images saved through saveTmpScreenshotUseCase
            // need getTmpScreenshotUseCase instead.
            return GetScreenshotUseCase(imageRepository, saveLogUseCase)
        }

    val deleteAllScreenshotsUseCase
        get(): DeleteAllScreenshotsUseCase {
            // This clears only imageRepository. Entries in tmpImageRepository stay until
            // deleteTmpScreenshotUseCase removes them.
            return DeleteAllScreenshotsUseCase(imageRepository)
        }

    val getTmpScreenshotUseCase
        get(): GetScreenshotUseCase {
            // This is paired with saveTmpScreenshotUseCase and deleteTmpScreenshotUseCase, and all
            // three use tmpImageRepository.
            return GetScreenshotUseCase(tmpImageRepository, saveLogUseCase)
        }

    val deleteTmpScreenshotUseCase
        get(): DeleteScreenshotUseCase {
            // This is the only delete wired to tmpImageRepository. No use case here deletes single
            // entries from imageRepository.
            return DeleteScreenshotUseCase(tmpImageRepository)
        }

    val checkImageCanFitUseCase
        get(): CheckImageCanFitUseCase {
            // Fit is checked against imageRepository alone. Space taken in tmpImageRepository is
            // not part of this check.
            return CheckImageCanFitUseCase(imageRepository)
        }
    // endregion Image

    // region Event

    val saveEventUseCase
        get(): SaveEventUseCase {
            // Like the getters above, this passes a new SaveLogUseCase on each read.
            return SaveEventUseCase(eventRepository, saveLogUseCase)
        }

    /**
     * Every getter in this region, including the rage tap update, shares eventRepository with
     * saveEventUseCase.
     */
    val deleteEventsUseCase
        get(): DeleteEventsUseCase {
            return DeleteEventsUseCase(eventRepository)
        }

    val getAllEventsUseCase
        get(): GetAllEventsUseCase {
            return GetAllEventsUseCase(eventRepository)
        }

    /**
     * Events and logs are kept in separate repositories, so collecting both for one visit takes
     * this getter and getLogsByVisitIdUseCase.
     */
    val getAllEventsByVisitIdUseCase
        get(): GetAllEventsByVisitIdUseCase {
            return GetAllEventsByVisitIdUseCase(eventRepository)
        }

    val getAllEventsBetweenSystemTimesUseCase
        get(): GetAllEventsBetweenSystemTimesUseCase {
            return GetAllEventsBetweenSystemTimesUseCase(eventRepository)
        }

    /**
     * From here on, the getters use expression bodies. The behaviour is unchanged: each read still
     * builds a new instance.
     */
    val updateRageTapTouchesUseCase: UpdateRageTapTouchesUseCase
        get() = UpdateRageTapTouchesUseCase(eventRepository)
    // endregion Event

    // region SelfMonitoring

    val cleanSelfMonitoringUseCase: CleanSelfMonitoringUseCase
        get() = CleanSelfMonitoringUseCase(selfMonitoringRepository)

    /**
     * All four self-monitoring getters share selfMonitoringRepository.
     * buildBeaconFromSelfMonitoringDataUseCase is given only configurationController and does not
     * receive this repository.
     */
    val saveSelfMonitoringDataUseCase: SaveSelfMonitoringDataUseCase
        get() = SaveSelfMonitoringDataUseCase(selfMonitoringRepository)

    val getSessionSelfMonitoringDataUseCase: GetSessionSelfMonitoringDataUseCase
        get() = GetSessionSelfMonitoringDataUseCase(selfMonitoringRepository)

    val deleteSelfMonitoringDataUseCase: DeleteSelfMonitoringDataUseCase
        get() = DeleteSelfMonitoringDataUseCase(selfMonitoringRepository)

    // endregion SelfMonitoring

    // region Configuration

    val saveAgentConfigurationUseCase: SaveAgentConfigurationUseCase
        get() = SaveAgentConfigurationUseCase(configurationController)

    /**
     * The four configuration getters all wrap the single configurationController, which is the
     * same instance the three beacon builders below receive.
     */
    val saveServerIdUseCase: SaveServerIdUseCase
        get() = SaveServerIdUseCase(configurationController)

    val saveServerConfigurationUseCase: SaveServerConfigurationUseCase
        get() = SaveServerConfigurationUseCase(configurationController)

    val saveTransmissionModeUseCase: SaveTransmissionModeUseCase
        get() = SaveTransmissionModeUseCase(configurationController)

    // endregion Configuration

    // region Beacon

    val sendBeaconUseCase
        get() = SendBeaconUseCase(apiService, retryManager)

    /**
     * The property name and the type it builds differ: this returns a
     * BuildBeaconsFromSessionChunkUseCase, so search for that type when tracing callers.
     */
    val buildBeaconsFromJSONUseCase
        get() = BuildBeaconsFromSessionChunkUseCase(configurationController)

    /**
     * The beacon getters declare no type, so each property's type is inferred from the constructor
     * call. Building a different class here changes the property's type for every caller.
     */
    val buildBeaconsFromByteArrayUseCase
        get() = BuildBeaconsFromByteArrayUseCase(configurationController)

    val buildBeaconFromSelfMonitoringDataUseCase
        get() = BuildBeaconFromSelfMonitoringDataUseCase(configurationController)

    // endregion Beacon
}
