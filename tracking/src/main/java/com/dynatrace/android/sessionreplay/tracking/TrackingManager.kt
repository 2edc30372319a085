/*
 * Public entry point that starts tracking once and then connects or disconnects an observer. Until
 * init, the three API properties hold no-op implementations, so callers can use them early without
 * checks. init installs the trigger flavor, builds the injection graph, swaps in the real APIs and
 * starts the application watchers. subscribe and unsubscribe only act after init.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.app.Application

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerFlavor
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver

object TrackingManager {

    /**
     * Guards init against repeats and keeps subscribe and unsubscribe from reaching
     * TrackingInjection.get before it would succeed.
     */
    private var initialized = false

    var trackingApi: TrackingApi = UninitializedTrackingApiImpl()
        private set

    var interceptionApi: InterceptionApi = UninitializedInterceptionApiImpl()
        private set

    var crossPlatformTrackingApi: CrossPlatformTrackingApi = UninitializedCrossPlatformTrackingApiImpl()
        private set

    /**
     * Exists before init, and its trackingConfiguration is what the injection graph is built with.
     */
    val configurationApi: ConfigurationApi = ConfigurationApi()

    fun init(application: Application, triggerFlavor: ReplayEventTriggerFlavor) {
        if (initialized) {
            return
        }
        // The provider always returns the flavor given to the first successful init.
        ReplayEventTriggerGate.flavorProvider = { triggerFlavor }
        TrackingInjection.init(configurationApi.trackingConfiguration)
        trackingApi = TrackingInjection.get().trackingApi
        interceptionApi = TrackingInjection.get().interceptionApi
        crossPlatformTrackingApi = TrackingInjection.get().crossPlatformTrackingApi
        val applicationWatchers = TrackingInjection.get().applicationWatchers
        applicationWatchers.startWatch(application)
        // Set only after the watchers have started, so a subscribe that runs earlier logs an error
        // instead of attaching an observer.
        initialized = true
    }

    /**
     * Before init this logs an error and returns rather than letting TrackingInjection.get throw.
     */
    fun subscribe(observer: TrackingObserver) {
        if (!initialized) {
            DTLogger.error("TrackingManager not initialized.")
            return
        }
        TrackingInjection.setTrackingEnabled(observer)
        DTLogger.info("Tracking layer connected")
    }

    fun unsubscribe() {
        if (!initialized) {
            DTLogger.error("TrackingManager not initialized.")
            return
        }
        TrackingInjection.setTrackingDisabled()
        DTLogger.info("Tracking layer disconnected")
    }
}
