/*
 * Pairs a stoppable task with a bound messenger client so one call can stop the task and send the
 * stop code.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

import android.content.Context

class EmergencyStopHandler {

    private var currentTask: StoppableTask? = null
    private var clientMessenger: MessengerClient? = null

    fun registerTask(currentTask: StoppableTask, appContext: Context) {
        this.currentTask = currentTask
        clientMessenger = MessengerClient().apply {
            bind(appContext)
        }
    }

    fun unregisterTask(appContext: Context) {
        currentTask = null
        clientMessenger?.unbind(appContext)
        clientMessenger = null
    }

    /**
     * With no registered task, both fields are null and nothing happens.
     */
    fun execute() {
        currentTask?.stop()
        clientMessenger?.notify(MessengerCodes.STOP)
    }
}
