package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application

import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper

/**
 * Start needs the application and configuration; resume and stop take no arguments.
 */
internal interface LifecycleHandler {
    val isStarted: Boolean
    val isWorking: Boolean
    val isStopped: Boolean
    fun start(application: Application, config: ConfigurationWrapper)
    fun resume()
    fun stop()
}
