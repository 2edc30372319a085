/*
 * Builds the single object graph behind session-replay tracking and hands out its public APIs. The
 * companion's init wires validators, masking handlers, several screenshot handlers, a master
 * screenshot handler, two tracker factory adapters and an interceptor factory. It then stores the
 * result in a static slot that get returns. Many pieces are built once and shared by everything
 * built after them: the UI state, masking validator, occlusion handler, masking handlers and
 * master screenshot handler. init must run before get, setTrackingEnabled or setTrackingDisabled,
 * because those throw IllegalStateException otherwise.
 */
package com.dynatrace.android.sessionreplay.tracking

import com.dynatrace.android.sessionreplay.tracking.helpers.OcclusionHandler
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.InterceptorFactoryImpl
import com.dynatrace.android.sessionreplay.tracking.listeners.ApplicationLifecycleWatcher
import com.dynatrace.android.sessionreplay.tracking.listeners.ApplicationWatchers
import com.dynatrace.android.sessionreplay.tracking.listeners.NavigationWatcher
import com.dynatrace.android.sessionreplay.tracking.listeners.UIState
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ComposeScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.CustomAreaScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.NativeScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.PixelCopyComposeScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.PixelCopyNativeScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.ComposeMaskingHandler
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.NativeMaskingAreasProvider
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.NativeMaskingHandler
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactoryAdapter
import com.dynatrace.android.sessionreplay.tracking.trackers.compose.ComposeTrackerFactoryAdapter
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import com.dynatrace.android.sessionreplay.tracking.validator.masking.rules.SecuredViewValidator
import com.dynatrace.android.sessionreplay.tracking.validator.screenshot.ScreenshotValidator

/**
 * The private constructor means instances come only from buildInstance. The two adapters stay
 * private and are reached only through setTrackingEnabled and setTrackingDisabled.
 */
internal class TrackingInjection private constructor(
    val trackingApi: TrackingApi,
    val interceptionApi: InterceptionApi,
    val crossPlatformTrackingApi: CrossPlatformTrackingApi,
    val applicationWatchers: ApplicationWatchers,
    private val trackerFactoryAdapter: TrackerFactoryAdapter,
    private val composeTrackerFactoryAdapter: ComposeTrackerFactoryAdapter,
) {

    companion object {

        /**
         * Stays null until the first init and is never cleared in this code, so the graph lives
         * for the rest of the process.
         */
        private var instance: TrackingInjection? = null

        fun init(trackingConfiguration: TrackingConfigurationHolder) {
            // A second init is ignored, so the first configuration passed in wins even if a later
            // call passes a different one.
            if (instance == null) {
                instance = buildInstance(trackingConfiguration)
            }
        }

        fun get(): TrackingInjection {
            // Every accessor goes through here, so any use before init fails fast instead of
            // working on a half-built graph.
            return instance ?: throw IllegalStateException("You should initialize injection before using it!")
        }

        /**
         * Objects are created strictly after the objects they take as arguments. The order of
         * these statements therefore follows the dependency chain, and moving one above its inputs
         * will not compile.
         */
        private fun buildInstance(trackingConfiguration: TrackingConfigurationHolder): TrackingInjection {
            val uiState = UIState()
            val securedViewValidator = SecuredViewValidator()
            val maskingValidator = MaskingValidator(trackingConfiguration, securedViewValidator)
            // This one occlusion handler is shared by the screenshot validator, the native masking
            // areas provider and both native screenshot handlers.
            val occlusionHandler = OcclusionHandler.create()
            val screenshotValidator = ScreenshotValidator(maskingValidator, occlusionHandler)
            // nativeMaskingHandler and composeMaskingHandler are shared by the screenshot handlers
            val nativeMaskingAreasProvider = NativeMaskingAreasProvider(trackingConfiguration, maskingValidator, occlusionHandler)
            val nativeMaskingHandler = NativeMaskingHandler(nativeMaskingAreasProvider)
            val composeMaskingHandler = ComposeMaskingHandler()
            // The native handler receives both the native and the Compose masking handler, while
            // the Compose-only handlers below receive just the Compose one.
            val nativeScreenshotHandler = NativeScreenshotHandler(
                screenshotValidator,
                occlusionHandler,
                nativeMaskingHandler,
                composeMaskingHandler
            )
            // Takes only the Compose masking handler, with no validator or occlusion handler,
            // unlike its native counterpart.
            val composeScreenshotHandler = ComposeScreenshotHandler(composeMaskingHandler)
            // PixelCopy screenshot handlers
            val pixelCopyNativeScreenshotHandler = PixelCopyNativeScreenshotHandler(
                screenshotValidator,
                occlusionHandler,
                nativeMaskingHandler,
                composeMaskingHandler
            )
            val pixelCopyComposeScreenshotHandler = PixelCopyComposeScreenshotHandler(composeMaskingHandler)
            // Needs no dependencies, unlike the other screenshot handlers.
            val customAreaScreenshotHandler = CustomAreaScreenshotHandler()
            // Master screenshot handler
            val screenshotHandler = ScreenshotHandler(
                trackingConfiguration,
                pixelCopyNativeScreenshotHandler,
                pixelCopyComposeScreenshotHandler,
                nativeScreenshotHandler,
                composeScreenshotHandler,
                customAreaScreenshotHandler
            )
            // Both adapters get the same master screenshot handler, so native and Compose trackers
            // capture through one handler driven by the same configuration.
            val composeTrackerFactoryAdapter = ComposeTrackerFactoryAdapter(screenshotHandler)
            // The Compose adapter is passed in here, so it must be built before this adapter. The
            // UI state passed here is the same instance given to the lifecycle watcher below.
            val trackerFactoryAdapter = TrackerFactoryAdapter(uiState, screenshotHandler, maskingValidator, composeTrackerFactoryAdapter)
            // Gets the same masking validator as the screenshot path plus the secured view
            // validator, so interception and masking share one set of rules.
            val interceptorFactory = InterceptorFactoryImpl(trackerFactoryAdapter, maskingValidator, securedViewValidator)
            // Shares uiState with trackerFactoryAdapter, which is how lifecycle changes become
            // visible to the trackers.
            val applicationLifecycleWatcher = ApplicationLifecycleWatcher(trackerFactoryAdapter, uiState, interceptorFactory)
            val navigationWatcher = NavigationWatcher(trackerFactoryAdapter)
            val applicationWatchers = ApplicationWatchers(applicationLifecycleWatcher, navigationWatcher)
            // Holds both adapters, so public tracking calls reach native and Compose trackers
            // alike.
            val trackingApi = TrackingApiImpl(trackerFactoryAdapter, composeTrackerFactoryAdapter)
            val interceptionApi = InterceptionApiImpl(interceptorFactory)
            val crossPlatformTrackingApi = CrossPlatformTrackingApiImpl()
            return TrackingInjection(
                trackingApi,
                interceptionApi,
                crossPlatformTrackingApi,
                applicationWatchers,
                trackerFactoryAdapter,
                composeTrackerFactoryAdapter
            )
        }

        /**
         * Calls get, so it throws if init has not run. The same observer goes to both adapters, so
         * native and Compose tracking turn on together.
         */
        fun setTrackingEnabled(trackingObserver: TrackingObserver) {
            get().trackerFactoryAdapter.updateObserver(trackingObserver)
            get().composeTrackerFactoryAdapter.updateObserver(trackingObserver)
        }

        /**
         * Removes the observer from both adapters so neither side keeps reporting after the other
         * stops.
         */
        fun setTrackingDisabled() {
            get().trackerFactoryAdapter.removeObserver()
            get().composeTrackerFactoryAdapter.removeObserver()
        }
    }
}
