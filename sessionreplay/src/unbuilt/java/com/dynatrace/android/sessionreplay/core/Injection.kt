/*
 * Builds the session replay core as one process-wide object graph. init stores the application
 * Context, and almost every repository, use-case factory and the API service is then created
 * lazily on first read, from that Context and from other members of this object. All six
 * database-backed repositories reach the database through dbManager, which refuses to build on the
 * main thread, so the first read of anything that leads to it must run on a worker thread. Reading
 * one top-level factory, such as currentSessionUseCaseFactory, builds in turn every factory and
 * repository it names. A single ConfigurationController is shared and cast to several
 * configuration interfaces.
 */
package com.dynatrace.android.sessionreplay.core

import android.content.Context

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.configuration.AgentConfiguration
import com.dynatrace.android.sessionreplay.core.configuration.NetworkConfiguration
import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.connection.DynatraceAPIService
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProvider
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProviderImpl
import com.dynatrace.android.sessionreplay.core.connection.SyncDynatraceAPIService
import com.dynatrace.android.sessionreplay.core.connection.restclient.SyncRestClient
import com.dynatrace.android.sessionreplay.core.usecases.beacon.factories.BeaconUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.configuration.factories.ConfigurationUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.datajob.factories.DataJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.event.factories.ComplexEventUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.event.factories.EventUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.purge.factories.PurgeUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories.ComplexScreenshotUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.factories.ScreenshotUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.selfmonitor.factories.SelfMonitoringUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.serialization.factories.SerializationUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.CleanAllSessionsUseCaseNorResult
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.CurrentSessionUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.SessionUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.factories.SessionChunkUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.sync.factories.SyncUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.syncjob.factories.SyncJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.trim.factories.TrimUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.user.factories.UserUseCaseFactory
import com.dynatrace.android.sessionreplay.core.utils.InitializationInMainThreadException
import com.dynatrace.android.sessionreplay.core.utils.isMainThread
import com.dynatrace.android.sessionreplay.data.daos.localstorage.LocalStorageImageDAO
import com.dynatrace.android.sessionreplay.data.db.DatabaseManager
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository
import com.dynatrace.android.sessionreplay.data.repositories.LogRepository
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository

/**
 * A Kotlin object, so there is one instance of every cached member per process, and each caller
 * gets the same factories and repositories.
 */
object Injection {
    /**
     * Must be set through init before reading dbManager, imageRepository, tmpImageRepository or
     * configurationController, or anything that depends on them; otherwise Kotlin throws
     * UninitializedPropertyAccessException, and the lazy stays unset so a later read retries.
     */
    internal lateinit var appContext: Context

    /**
     *  Databases
     */

    internal val dbManager: DatabaseManager by lazy {
        // The check runs before the database is opened. When it throws, lazy caches nothing, so a
        // later read from a worker thread can still succeed.
        assertNotMainThread()
        DatabaseManager.getInstance(context = appContext)
    }

    /**
     *  Repositories
     */

    internal val dataJobRepository: DataJobRepository by lazy {
        // Reading this or any other database-backed repository first builds dbManager, so the
        // main-thread rule above applies to all of them.
        DataJobRepository(
            dao = dbManager.dataJobDAO
        )
    }

    internal val screenshotJobRepository: ScreenshotJobRepository by lazy {
        ScreenshotJobRepository(
            dao = dbManager.screenshotJobDAO
        )
    }

    internal val sessionRepository: SessionRepository by lazy {
        SessionRepository(
            dao = dbManager.sessionDAO
        )
    }

    internal val eventRepository: EventRepository by lazy {
        EventRepository(
            dao = dbManager.eventDAO
        )
    }

    internal val logRepository: LogRepository by lazy {
        LogRepository(
            dao = dbManager.logDAO
        )
    }

    internal val imageRepository: ImageRepository by lazy {
        // The two image repositories use separate LocalStorageImageDAO variants and do not touch
        // dbManager, so building them does not check the thread.
        ImageRepository(
            dao = LocalStorageImageDAO.Final(context = appContext)
        )
    }

    /**
     * A distinct ImageRepository from imageRepository; screenshotUseCaseFactory receives both and
     * keeps them apart.
     */
    internal val tmpImageRepository: ImageRepository by lazy {
        ImageRepository(
            dao = LocalStorageImageDAO.Tmp(context = appContext)
        )
    }

    internal val selfMonitoringRepository: SelfMonitoringRepository by lazy {
        SelfMonitoringRepository(
            dao = dbManager.selfMonitoringDAO
        )
    }

    /**
     *  Use Cases Factories
     */

    internal val serializationUseCaseFactory: SerializationUseCaseFactory by lazy {
        // Has no dependencies, so it can be built on any thread and before init.
        SerializationUseCaseFactory()
    }

    /**
     * Building this reads sessionRepository and therefore opens the database. The graph below has
     * no cycles as wired. A factory that referred back to one that depends on it would recurse
     * inside lazy initialization instead of finishing.
     */
    val sessionUseCaseFactory: SessionUseCaseFactory by lazy {
        SessionUseCaseFactory(
            sessionRepository = sessionRepository,
            logUseCaseFactory = logUseCaseFactory,
            sessionChunkUseCaseFactory = sessionChunkUseCaseFactory,
            purgeUseCaseFactory = purgeUseCaseFactory,
            beaconUseCaseFactory = beaconUseCaseFactory,
            screenshotJobUseCaseFactory = screenshotJobUseCaseFactory,
            dataJobUseCaseFactory = dataJobUseCaseFactory
        )
    }

    /**
     * The widest entry point: its first read builds the sync, beacon, event and self-monitoring
     * branches too, including apiService and the database.
     */
    val currentSessionUseCaseFactory: CurrentSessionUseCaseFactory by lazy {
        CurrentSessionUseCaseFactory(
            sessionUseCaseFactory = sessionUseCaseFactory,
            configurationController = configurationController,
            beaconUseCaseFactory = beaconUseCaseFactory,
            sessionChunkUseCaseFactory = sessionChunkUseCaseFactory,
            syncUseCaseFactory = syncUseCaseFactory,
            dataJobUseCaseFactory = dataJobUseCaseFactory,
            eventUseCaseFactory = eventUseCaseFactory,
            screenshotJobUseCaseFactory = screenshotJobUseCaseFactory
        )
    }

    /**
     * Shares configurationController with the other factories, so they all read the same
     * configuration state.
     */
    internal val sessionChunkUseCaseFactory: SessionChunkUseCaseFactory by lazy {
        SessionChunkUseCaseFactory(
            logUseCaseFactory = logUseCaseFactory,
            serializationUseCaseFactory = serializationUseCaseFactory,
            configurationController = configurationController
        )
    }

    val logUseCaseFactory: LogUseCaseFactory by lazy {
        LogUseCaseFactory(
            logRepository = logRepository
        )
    }

    internal val dataJobUseCaseFactory: DataJobUseCaseFactory by lazy {
        DataJobUseCaseFactory(
            dataJobRepository = dataJobRepository
        )
    }

    /**
     * Reuses the same cached factories as sessionUseCaseFactory, so jobs and sessions operate on
     * one set of repositories.
     */
    internal val syncJobUseCaseFactory: SyncJobUseCaseFactory by lazy {
        SyncJobUseCaseFactory(
            sessionUseCaseFactory = sessionUseCaseFactory,
            dataJobUseCaseFactory = dataJobUseCaseFactory,
            screenshotJobUseCaseFactory= screenshotJobUseCaseFactory,
            beaconUseCaseFactory = beaconUseCaseFactory,
            sessionChunkUseCaseFactory = sessionChunkUseCaseFactory
        )
    }

    internal val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory by lazy {
        ScreenshotJobUseCaseFactory(
            screenshotJobRepository = screenshotJobRepository
        )
    }

    internal val screenshotUseCaseFactory: ScreenshotUseCaseFactory by lazy {
        ScreenshotUseCaseFactory(
            imageRepository = imageRepository,
            tmpImageRepository = tmpImageRepository,
            logUseCaseFactory = logUseCaseFactory
        )
    }

    internal val eventUseCaseFactory: EventUseCaseFactory by lazy {
        EventUseCaseFactory(
            eventRepository = eventRepository,
            logUseCaseFactory = logUseCaseFactory
        )
    }

    internal val complexScreenshotUseCaseFactory: ComplexScreenshotUseCaseFactory by lazy {
        ComplexScreenshotUseCaseFactory(
            screenshotUseCaseFactory = screenshotUseCaseFactory,
            purgeUseCaseFactory = purgeUseCaseFactory,
            logUseCaseFactory = logUseCaseFactory
        )
    }

    /**
     * Combines the event, session and complex screenshot factories. Reading it therefore also
     * builds the purge and trim factories through complexScreenshotUseCaseFactory.
     */
    val complexEventUseCaseFactory: ComplexEventUseCaseFactory by lazy {
        ComplexEventUseCaseFactory(
            eventUseCaseFactory = eventUseCaseFactory,
            sessionUseCaseFactory = sessionUseCaseFactory,
            complexScreenshotUseCaseFactory = complexScreenshotUseCaseFactory
        )
    }

    /**
     * Network
     */

    internal val apiService: DynatraceAPIService by lazy {
        // A new SyncRestClient is made only once, because the result is cached. The cast to
        // AgentConfiguration is checked at run time, so it throws ClassCastException on first read
        // if ConfigurationController does not implement that interface.
        SyncDynatraceAPIService(
            restClient = SyncRestClient(),
            configurationProvider = configurationController as AgentConfiguration
        )
    }

    /**
     * Shares apiService with nothing else here, so every beacon use case built from this factory
     * goes through that one service instance.
     */
    internal val beaconUseCaseFactory: BeaconUseCaseFactory by lazy {
        BeaconUseCaseFactory(
            dynatraceAPIService = apiService,
            configurationController = configurationController,
        )
    }

    /**
     * Not lazy: it is constructed when the object itself is first initialized, whether or not init
     * has run, and on whatever thread touches Injection first.
     */
    val networkStatusProvider: NetworkStatusProvider =
        NetworkStatusProviderImpl()

    /**
     * The same configurationController instance is passed twice, cast once as NetworkConfiguration
     * and once as TenantConfiguration. Each cast is checked when this lazy first runs.
     */
    val syncUseCaseFactory: SyncUseCaseFactory by lazy {
        SyncUseCaseFactory(
            screenshotUseCaseFactory = screenshotUseCaseFactory,
            screenshotJobUseCaseFactory = screenshotJobUseCaseFactory,
            dataJobUseCaseFactory = dataJobUseCaseFactory,
            selfMonitoringUseCaseFactory = selfMonitoringUseCaseFactory,
            beaconUseCaseFactory = beaconUseCaseFactory,
            purgeUseCaseFactory = purgeUseCaseFactory,
            networkStatusProvider = networkStatusProvider,
            networkConfiguration = configurationController as NetworkConfiguration,
            tenantConfiguration = configurationController as TenantConfiguration,
        )
    }

    /**
     * User Facing
     */

    val cleanAllSessionsUseCase: CleanAllSessionsUseCaseNorResult by lazy {
        // deleteAllSessionsUseCase is read as a property, but purgeScreenshotsUseCase is called as
        // a function. Because this lazy caches the result, both are obtained once and then reused
        // for every later clean.
        CleanAllSessionsUseCaseNorResult(
            deleteAllSessionsUseCase = sessionUseCaseFactory.deleteAllSessionsUseCase,
            purgeScreenshotsUseCase = purgeUseCaseFactory.purgeScreenshotsUseCase()
        )
    }

    val userUseCaseFactory: UserUseCaseFactory by lazy {
        UserUseCaseFactory(
            syncJobUseCaseFactory = syncJobUseCaseFactory,
            purgeUseCaseFactory = purgeUseCaseFactory,
            sessionUseCaseFactory = sessionUseCaseFactory,
            eventUseCaseFactory = eventUseCaseFactory
        )
    }

    /**
     * Depends on sessionUseCaseFactory, so it opens the database as well, and it casts
     * configurationController to TenantConfiguration like syncUseCaseFactory.
     */
    internal val selfMonitoringUseCaseFactory: SelfMonitoringUseCaseFactory by lazy {
        SelfMonitoringUseCaseFactory(
            sessionUseCaseFactory = sessionUseCaseFactory,
            serializeUseCaseFactory = serializationUseCaseFactory,
            selfMonitoringRepository = selfMonitoringRepository,
            tenantConfig = configurationController as TenantConfiguration
        )
    }

    /**
     * Housework
     */
    internal val purgeUseCaseFactory: PurgeUseCaseFactory by lazy {
        // Building this also builds trimUseCaseFactory, which in turn builds the event and log
        // factories.
        PurgeUseCaseFactory(
            eventUseCaseFactory = eventUseCaseFactory,
            screenshotUseCaseFactory = screenshotUseCaseFactory,
            screenshotJobUseCaseFactory = screenshotJobUseCaseFactory,
            trimUseCaseFactory = trimUseCaseFactory
        )
    }

    internal val trimUseCaseFactory: TrimUseCaseFactory by lazy {
        TrimUseCaseFactory(
            eventUseCaseFactory = eventUseCaseFactory,
            logUseCaseFactory = logUseCaseFactory
        )
    }

    /**
     * Needs only appContext and does no thread check. Nearly every network, sync and session
     * factory reads it, so it is usually built as a side effect of another first read.
     */
    internal val configurationController: ConfigurationController by lazy {
        ConfigurationController(
            context = appContext
        )
    }

    val configurationUseCaseFactory: ConfigurationUseCaseFactory by lazy {
        // Exposes the controller as a repository, so configuration reads and writes through this
        // factory affect the instance the other factories hold.
        ConfigurationUseCaseFactory(
            configurationRepository = configurationController
        )
    }

    /**
     * Only assigns the field. Calling it again replaces appContext for lazies not yet built, but
     * members already created keep the Context they were built with.
     */
    fun init(appContext: Context) {
        this.appContext = appContext
    }

    internal fun assertNotMainThread() {
        // On the main thread, the exception reaches the caller. The finally block is empty and
        // catches nothing, so the exception keeps propagating; off the main thread the call does
        // nothing.
        if (isMainThread()) try { throw InitializationInMainThreadException() } finally {}
    }
}
