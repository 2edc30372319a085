/*
 * Creates one ApplicationCallback and registers it with the Application for both activity
 * lifecycle and component callbacks. Repeated startWatch calls are ignored because the callback is
 * kept after the first call.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import android.app.Application

import com.dynatrace.android.sessionreplay.tracking.interceptors.InterceptorFactory
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory

internal class ApplicationLifecycleWatcher(
    private val trackerFactory: TrackerFactory,
    private val uiState: UIState,
    private val interceptorFactory: InterceptorFactory,
) {
    private var applicationCallback: ApplicationCallback? = null

    fun startWatch(application: Application) {
        if (applicationCallback == null) {
            applicationCallback =
                ApplicationCallback(
                    trackerFactory,
                    uiState,
                    interceptorFactory,
                )

            // One instance serves both registrations, so onConfigurationChanged sees the activity
            // that onActivityResumed recorded.
            application.registerActivityLifecycleCallbacks(applicationCallback)
            application.registerComponentCallbacks(applicationCallback)
        }
    }
}
