package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application

/**
 * Entry point of the replay process, called when the app starts: connects the main process with the
 * secondary process that runs the replay tasks.
 */
object SessionReplayServiceManager {

    fun start(application: Application) {
        SessionReplayManager.startServiceConnection(application)
    }
}
