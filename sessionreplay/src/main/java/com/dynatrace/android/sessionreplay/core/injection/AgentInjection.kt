/*
 * Builds and holds one shared graph of the agent's dependencies. init must run with an application
 * context before get, which otherwise throws. buildInstance opens the database through
 * DatabaseManager, wraps each DAO in a repository, and passes the repositories, the API service
 * and the retry manager into the data-access use case factory. That factory feeds the complex use
 * case factory, and both reach TaskExecutorImpl, so one ConfigurationController, one
 * RetryManagerImpl and one NewSessionStopHandler are shared by every use case built here.
 */
package com.dynatrace.android.sessionreplay.core.injection

import android.content.Context
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProvider
import com.dynatrace.android.sessionreplay.core.connection.NetworkStatusProviderImpl
import com.dynatrace.android.sessionreplay.core.connection.SyncDynatraceAPIService
import com.dynatrace.android.sessionreplay.core.connection.restclient.SyncRestClient
import com.dynatrace.android.sessionreplay.core.executor.TaskExecutor
import com.dynatrace.android.sessionreplay.core.executor.TaskExecutorImpl
import com.dynatrace.android.sessionreplay.core.executor.services.NewSessionStopHandler
import com.dynatrace.android.sessionreplay.core.manager.RetryManagerImpl
import com.dynatrace.android.sessionreplay.core.utils.SystemTimeProvider
import com.dynatrace.android.sessionreplay.data.daos.localstorage.LocalStorageImageDAO
import com.dynatrace.android.sessionreplay.data.db.DatabaseManager
import com.dynatrace.android.sessionreplay.data.repositories.DataJobRepository
import com.dynatrace.android.sessionreplay.data.repositories.EventRepository
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository
import com.dynatrace.android.sessionreplay.data.repositories.LogRepository
import com.dynatrace.android.sessionreplay.data.repositories.ScreenshotJobRepository
import com.dynatrace.android.sessionreplay.data.repositories.SelfMonitoringRepository
import com.dynatrace.android.sessionreplay.data.repositories.SessionImageRepository
import com.dynatrace.android.sessionreplay.data.repositories.SessionRepository

/**
 * The constructor is private, so buildInstance is the only place an instance is made. Only the
 * executor, the data-access factory, the network provider and the stop handler are exposed; the
 * complex factory is reachable only through the executor.
 */
internal class AgentInjection private constructor(
    val networkStatusProvider: NetworkStatusProvider,
    val taskExecutor: TaskExecutor,
    val dataAccessUseCaseFactory: DataAccessUseCaseFactory,
    val sessionStopHandler: NewSessionStopHandler
) {
    companion object {

        /**
         * Stays unset until init runs. isInitialized is checked before each read because reading
         * an unset lateinit throws UninitializedPropertyAccessException.
         */
        private lateinit var injection: AgentInjection

        fun get(): AgentInjection {
            if (::injection.isInitialized.not()) {
                // error throws IllegalStateException, so a get before init fails at once instead
                // of returning anything.
                error("You should initialize injection before using it!")
            } else {
                return injection
            }
        }

        /**
         * Builds the instance only once; later calls keep the existing one.
         */
        fun init(appContext: Context) {
            // A second init, even with another context, is ignored and the first graph stays in
            // place.
            if (::injection.isInitialized.not()) {
                injection = buildInstance(appContext)
            }
        }

        private fun buildInstance(context: Context): AgentInjection {
            // This single ConfigurationController is handed to the API service and to both
            // factories, so they all read the same configuration.
            val configurationController = ConfigurationController(context)

            // Initialize all repositories
            val dbManager = DatabaseManager.getInstance(context)
            val dataJobRepository = DataJobRepository(dbManager.dataJobDAO)
            val screenshotJobRepository = ScreenshotJobRepository(dbManager.screenshotJobDAO)
            val sessionImageRepository = SessionImageRepository(dbManager.sessionImageDAO)
            val sessionRepository = SessionRepository(dbManager.sessionDAO)
            val eventRepository = EventRepository(dbManager.eventDAO)
            val logRepository = LogRepository(dbManager.logDAO)
            // Images are kept in two repositories over separate local storages, Final and Tmp,
            // which reach the factory as imageRepository and tmpImageRepository.
            val imageRepository = ImageRepository(LocalStorageImageDAO.Final(context))
            val tmpImageRepository = ImageRepository(LocalStorageImageDAO.Tmp(context))
            val selfMonitoringRepository = SelfMonitoringRepository(dbManager.selfMonitoringDAO)

            // Services and providers
            val apiService = SyncDynatraceAPIService(SyncRestClient(), configurationController)
            val networkStatusProvider = NetworkStatusProviderImpl()
            // The same stop handler goes into the complex factory and onto the returned instance,
            // so callers of get and the flows work with one object.
            val sessionStopHandler = NewSessionStopHandler()

            // Managers
            val retryManager = RetryManagerImpl()

            // UseCases
            val dataAccessUseCaseFactory = DataAccessUseCaseFactory(
                dataJobRepository = dataJobRepository,
                screenshotJobRepository = screenshotJobRepository,
                sessionImageRepository = sessionImageRepository,
                sessionRepository = sessionRepository,
                eventRepository = eventRepository,
                logRepository = logRepository,
                imageRepository = imageRepository,
                tmpImageRepository = tmpImageRepository,
                selfMonitoringRepository = selfMonitoringRepository,
                apiService = apiService,
                configurationController = configurationController,
                retryManager = retryManager
            )
            // The complex factory takes the data-access factory as its operations, so its flows
            // are built on the same repositories and retry manager.
            val complexUseCaseFactory = ComplexUseCaseFactory(
                operationsFactory = dataAccessUseCaseFactory,
                serializationUseCaseFactory = SerializationUseCaseFactory(),
                configurationController = configurationController,
                networkStatusProvider = networkStatusProvider,
                sessionStopHandler = sessionStopHandler,
                retryManager = retryManager,
                timeProvider = SystemTimeProvider()
            )
            val taskExecutor = TaskExecutorImpl(
                dataAccessUseCaseFactory,
                complexUseCaseFactory
            )

            return AgentInjection(
                networkStatusProvider = networkStatusProvider,
                taskExecutor = taskExecutor,
                dataAccessUseCaseFactory = dataAccessUseCaseFactory,
                sessionStopHandler = sessionStopHandler
            )
        }
    }
}
