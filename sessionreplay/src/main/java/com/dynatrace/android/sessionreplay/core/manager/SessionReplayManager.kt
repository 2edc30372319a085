/*
 * Runs the session replay agent in the app's main process as one shared singleton. A lifecycle
 * state machine drives onStart, onResume and onStop, which wire up the configuration, the
 * emergency-stop receiver, foreground and background tracking, the events observer and crash
 * capture. Work such as saving configuration, logs, rage taps and stop flows is not done here: it
 * is wrapped as tasks and handed to the task manager along with the stored application context.
 * The tracking state, task manager and providers are shared by the scheduler, crash handler,
 * configuration handler and observer built around them. onStart or startServiceConnection must run
 * first, since they set the context.
 */
package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Looper
import android.view.View

import com.dynatrace.android.agent.crash.CrashCatcher
import com.dynatrace.android.agent.crash.CrashListener
import com.dynatrace.android.lifecycle.appstate.ApplicationStateListener
import com.dynatrace.android.lifecycle.appstate.ApplicationStateTracker
import com.dynatrace.android.lifecycle.callback.ActivityComponentIdentifier
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.TrackingState
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationControllerProvider
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper
import com.dynatrace.android.sessionreplay.core.configuration.TransmissionMode
import com.dynatrace.android.sessionreplay.core.configuration.masking.MaskingLevelConfig
import com.dynatrace.android.sessionreplay.core.emergencystop.EMERGENCY_STOP_ACTION
import com.dynatrace.android.sessionreplay.core.emergencystop.EmergencyStopBroadcastReceiver
import com.dynatrace.android.sessionreplay.core.executor.Task
import com.dynatrace.android.sessionreplay.core.executor.flowAppBackgroundedTask
import com.dynatrace.android.sessionreplay.core.executor.flowStopTask
import com.dynatrace.android.sessionreplay.core.executor.resetEmergencyStopTask
import com.dynatrace.android.sessionreplay.core.executor.saveAgentConfigTask
import com.dynatrace.android.sessionreplay.core.executor.saveLogTask
import com.dynatrace.android.sessionreplay.core.executor.saveTransmissionModeTask
import com.dynatrace.android.sessionreplay.core.executor.trackRageTap
import com.dynatrace.android.sessionreplay.core.executor.TaskManager
import com.dynatrace.android.sessionreplay.core.executor.SecondaryProcessTaskManager
import com.dynatrace.android.sessionreplay.core.injection.TempStorageInjection
import com.dynatrace.android.sessionreplay.core.manager.listeners.SessionReplayCrashListener
import com.dynatrace.android.sessionreplay.core.observer.EventsObserver
import com.dynatrace.android.sessionreplay.core.observer.TrackingObserverProvider
import com.dynatrace.android.sessionreplay.core.scheduler.SecondaryProcessServiceConnector
import com.dynatrace.android.sessionreplay.core.scheduler.SyncSchedulerCoroutines
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveAgentConfigurationUseCase
import com.dynatrace.android.sessionreplay.core.usecases.configuration.SaveTransmissionModeUseCase
import com.dynatrace.android.sessionreplay.core.usecases.event.TrackRageTapUseCase
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.flow.StopFlow
import com.dynatrace.android.sessionreplay.data.screenshots.ScreenshotInfoHelper
import com.dynatrace.android.sessionreplay.data.screenshots.hashing.MD5ByteArrayHasher
import com.dynatrace.android.sessionreplay.model.Log
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerFlavor
import com.dynatrace.android.sessionreplay.tracking.model.CustomMetadata
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata

import java.util.Date

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object SessionReplayManager : ContextExecutor, CoroutineScope {

    /**
     * Set by startServiceConnection or onStart. execute and every enqueueTask read it, so calling
     * either before one of those has run throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Each read builds a new Job, so coroutines started from separate reads of this scope share no
     * parent and are not cancelled together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    private val taskManager: TaskManager = SecondaryProcessTaskManager

    private val trackingState = TrackingState()
    /**
     * Built with this object as its scope and shares the task manager and tracking state. The app
     * state listener in getAppStateListener starts and stops it.
     */
    private val syncScheduler: SyncSchedulerCoroutines = SyncSchedulerCoroutines(this, taskManager, trackingState)

    /**
     * Created in onStart. onResume registers it and onStop unregisters it, so both rely on onStart
     * having run first.
     */
    private lateinit var crashListener: CrashListener

    private val configControllerProvider = ConfigurationControllerProvider()
    private val trackingObserverProvider = TrackingObserverProvider()

    private val crashHandler: CrashHandler = CrashHandlerImpl(
        this,
        trackingState,
        taskManager
    )

    private val deviceResolutionProvider: DeviceResolutionProvider = DeviceResolutionProviderImpl()

    private val applicationStateTracker = ApplicationStateTracker(ActivityComponentIdentifier())

    internal val configHandler: ConfigurationHandler =
        ConfigurationHandlerImpl(this, trackingState, taskManager, configControllerProvider, trackingObserverProvider, deviceResolutionProvider)

    /**
     * Maps the state machine's start, resume and stop transitions to the methods below.
     * setTransmissionMode locks on this same object when it reads the started state.
     */
    internal val lifecycleHandler: LifecycleStateMachine = lifecycleStateMachine {

        onStarted { application, configuration ->
            onStart(application, configuration)
        }

        onResumed {
            onResume()
        }

        onStopped { cleanConfig ->
            onStop(cleanConfig)
        }
    }

    /**
     * Replaces the Safest default that onStart installs on the tracking configuration.
     */
    internal fun setMaskingConfiguration(maskingConfiguration: MaskingLevelConfig) {
        TrackingManager.configurationApi.setNativeMaskingConfigProvider(maskingConfiguration)
    }

    /**
     * Ignored until the lifecycle is started. The check and the enqueue both run under the
     * lifecycle handler's lock, so other code that locks the same object cannot run between them.
     */
    fun setTransmissionMode(transmissionMode: TransmissionMode) {
        synchronized(lifecycleHandler) {
            if (!lifecycleHandler.isStarted()) return
            enqueueTask(saveTransmissionModeTask(SaveTransmissionModeUseCase.Params(transmissionMode)))
        }
    }

    fun trackCustomEvent(name: String, view: View?) {
        // Tracking is done only on the main looper. From any other thread the event is dropped and
        // a warning is logged; when a visit is open, the warning is also saved as a session log.
        val isMainThreadLooper = Looper.myLooper() == Looper.getMainLooper()

        if (isMainThreadLooper) {
            // A null view goes to the full variant, and a non-null view goes to the partial
            // variant, which takes the view.
            if (view == null) {
                TrackingManager.trackingApi.trackCustomFull(name)
            } else {
                TrackingManager.trackingApi.trackCustomPartial(name, view)
            }
        } else {
            val logMessage = "Trying to track custom event in a background thread"
            DTLogger.warning(logMessage)
            sendSessionLog(logMessage)
        }
    }

    /**
     * Like the view form, only on the main looper; the area is given in screen coordinates.
     */
    fun trackCustomEvent(name: String, area: Rect) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            TrackingManager.trackingApi.trackCustomArea(name, area)
        } else {
            val logMessage = "Trying to track custom event in a background thread"
            DTLogger.warning(logMessage)
            sendSessionLog(logMessage)
        }
    }

    /**
     * Passed straight through with no thread check, unlike trackCustomEvent. The timestamp and
     * screenshot may both be null.
     */
    fun trackCrossPlatformEvent(name: String, timestamp: Long?, screenshot: Bitmap?) {
        TrackingManager.trackingApi.trackCrossPlatformEvent(name, timestamp, screenshot)
    }

    fun setReactNativeUiChangeTrackingEnabled(enabled: Boolean) {
        TrackingManager.configurationApi.trackingConfiguration.isReactNativeMaskingEnabled = enabled
    }

    /**
     * Called from the app start: keeps the context and keeps the main process bound to the secondary
     * process, which runs the tasks.
     */
    internal fun startServiceConnection(application: Application) {
        appContext = application.applicationContext
        SecondaryProcessServiceConnector(this).start()
    }

    /**
     * Runs the block on the calling thread, with the application context as its receiver.
     */
    override fun execute(block: Context.() -> Unit) {
        appContext.block()
    }

    /**
     * Also runs on the calling thread. The block gets this object as its CoroutineScope, whose
     * context uses Dispatchers.IO.
     */
    override fun executeWithCoroutine(block: Context.(CoroutineScope) -> Unit) {
        appContext.block(this)
    }

    internal fun onStart(application: Application, configuration: ConfigurationWrapper) {
        // Set again here so that the enqueueTask in updateAgentConfig works even if
        // startServiceConnection was never called.
        appContext = application.applicationContext
        updateAgentConfig(configuration)

        val controller = ConfigurationController(application)

        // configHandler reads the controller through this shared provider, so it sees the
        // controller only after this assignment.
        configControllerProvider.configurationController = controller

        val emergencyStopReceiver = EmergencyStopBroadcastReceiver(controller, lifecycleHandler)
        val emergencyStopFilter = IntentFilter(EMERGENCY_STOP_ACTION)
        // From API 33 a receiver for a non-system broadcast must declare its export status.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(emergencyStopReceiver, emergencyStopFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(emergencyStopReceiver, emergencyStopFilter)
        }

        // The activity callbacks feed the tracker, which reports foreground and background changes
        // to the listener that starts and stops syncing.
        applicationStateTracker.registerAppStateListener(getAppStateListener())
        application.registerActivityLifecycleCallbacks(applicationStateTracker)

        // Shared through the provider with configHandler and createCustomEvent. It receives events
        // only once onResume subscribes it.
        trackingObserverProvider.trackingObserver = EventsObserver(
            this,
            trackingState,
            taskManager,
            ScreenshotInfoHelper(MD5ByteArrayHasher()),
            TempStorageInjection.getSaveScreenshotUseCase(application)
        )
        crashListener = SessionReplayCrashListener(crashHandler)

        // The strictest masking applies until the app sets a configuration of its own.
        TrackingManager.configurationApi.setDefaultNativeMaskingConfigProvider(MaskingLevelConfig.Safest)
        TrackingManager.init(application, ReplayEventTriggerFlavor.PLAIN)

        DTLogger.info("Session replay agent started.")
    }

    private fun getAppStateListener(): ApplicationStateListener {
        return object : ApplicationStateListener {
            override fun onForeground() {
                syncScheduler.startSync()
            }

            override fun onBackground() {
                // Syncing stops before the backgrounded flow task is queued.
                syncScheduler.stopSync()
                enqueueTask(flowAppBackgroundedTask())
            }
        }
    }

    internal fun onResume() {
        // A stop asked for by the secondary process holds back its tasks until replay resumes.
        enqueueTask(resetEmergencyStopTask())
        // Events reach the observer only from this point, not from onStart.
        TrackingManager.subscribe(trackingObserverProvider.trackingObserver)
        CrashCatcher.registerUncaughtExceptionListener(crashListener)

        DTLogger.info("Session replay agent working.")
    }

    internal fun onStop(cleanConfig: StopCleanConfig) {
        TrackingManager.unsubscribe()
        CrashCatcher.unregisterUncaughtExceptionListener(crashListener)
        // Stopping discards the stored data the clean configuration names, after tracking and
        // crash capture are detached.
        clearSessions(cleanConfig)

        DTLogger.info("Session replay agent stopped.")
    }

    private fun clearSessions(cleanConfig: StopCleanConfig) {
        // Passes the current visit id together with the clean configuration. The visit id is null
        // when no visit is open.
        enqueueTask(flowStopTask(StopFlow.Params(cleanConfig, trackingState.currentVisitId)))
    }

    private fun updateAgentConfig(configuration: ConfigurationWrapper) {
        // Logging is switched on or off before the configuration is queued as a task.
        DTLogger.enableLogs(configuration.loggingEnabled)

        enqueueTask(saveAgentConfigTask(SaveAgentConfigurationUseCase.Params(
            appId = configuration.appId,
            beaconUrl = configuration.beaconUrl,
            enableLogs = configuration.loggingEnabled,
            certificateValidation = configuration.certificateValidation
        )))
    }

    internal fun createCustomEvent(customName: String, viewMetadata: ViewMetadata, screenshot: Bitmap?) {
        // Needs the observer that onStart sets. The event time is the moment of this call.
        trackingObserverProvider.trackingObserver.onCustom(Date(), viewMetadata, false, CustomMetadata(customName), screenshot)
    }

    private fun sendSessionLog(logMessage: String) {
        // Without an open visit there is no id to attach the log to, so the message is not saved.
        trackingState.currentVisitId?.let {
            enqueueTask(saveLogTask(SaveLogUseCase.Params(Log(it, logMessage))))
        }
    }

    private fun enqueueTask(task: Task) {
        // The task manager receives the application context as its first argument, by way of
        // execute.
        execute {
            taskManager.enqueueTask(this, task)
        }
    }

    fun onRageTap(startTime: Long, endTime: Long, numOfTouches: Int) {
        // Only queues the raw times and touch count. The rage tap event itself is built when the
        // task runs.
        enqueueTask(trackRageTap(TrackRageTapUseCase.Params(
            systemStartTime = startTime,
            systemEndTime = endTime,
            numOfTouches = numOfTouches
        )))
    }
}
