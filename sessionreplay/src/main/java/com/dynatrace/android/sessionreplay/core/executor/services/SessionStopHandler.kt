package com.dynatrace.android.sessionreplay.core.executor.services

import android.content.Context

/**
 * Holds one running task and a client bound to MessengerService while that task is registered.
 */
internal class SessionStopHandler {

    /**
     * Task, which is currently executing. Stopped on emergency stop.
     */
    private var currentTask: StoppableTask? = null

    /**
     * Client bound to MessengerService, used to pass stop codes to the service.
     */
    private var clientMessenger: MessengerClient? = null

    /**
     * A new client is bound on every registration; unregisterTask unbinds it.
     */
    fun registerTask(currentTask: StoppableTask, appContext: Context) {
        this.currentTask = currentTask
        clientMessenger = MessengerClient().also {
            it.bind(appContext)
        }
    }

    fun unregisterTask(appContext: Context) {
        currentTask = null
        clientMessenger?.unbind(appContext)
        clientMessenger = null
    }

    /**
     * On emergency stop the current task is stopped; the code is then forwarded to the service.
     */
    fun execute(messengerCode: MessengerCode) {
        // The task is stopped locally first, so it halts even when the client is not yet connected
        // and notify drops the code.
        if (messengerCode == MessengerCode.STOP_EMERGENCY) {
            currentTask?.stop()
        }
        clientMessenger?.notify(messengerCode)
    }
}
