/*
 * Holds at most one registered queue and forwards stop requests to it; with none registered,
 * execute does nothing.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

internal class NewSessionStopHandler {
    private var queue: StoppableTaskQueue? = null

    fun registerQueue(queue: StoppableTaskQueue) {
        this.queue = queue
    }

    fun unregisterQueue() {
        this.queue = null
    }

    fun execute(stopPending: Boolean) {
        queue?.stop(stopPending)
    }
}
