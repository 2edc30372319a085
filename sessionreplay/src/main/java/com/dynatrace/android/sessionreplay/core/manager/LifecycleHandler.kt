package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper

/**
 * Start needs the application and configuration; resume and stop take no arguments.
 */
internal interface LifecycleHandler {
    fun isStarted(): Boolean
    fun isWorking(): Boolean
    fun isStopped(): Boolean
    fun start(application: Application, config: ConfigurationWrapper)
    fun resume()
    fun stop(cleanConfig: StopCleanConfig = StopCleanConfig.ALL)

    /**
     * A stop asked for by the secondary process: true removes all data, false only the current session.
     */
    fun stop(removeAllData: Boolean) = stop(if (removeAllData) StopCleanConfig.ALL else StopCleanConfig.CURRENT)
}
