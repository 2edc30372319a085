/*
 * Starts the lifecycle watcher and then the navigation watcher on the same Application; each
 * watcher guards against registering twice.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import android.app.Application

internal class ApplicationWatchers(
    private val applicationLifecycleWatcher: ApplicationLifecycleWatcher,
    private val navigationWatcher: NavigationWatcher,
) {
    fun startWatch(application: Application) {
        applicationLifecycleWatcher.startWatch(application)
        navigationWatcher.startWatch(application)
    }
}
