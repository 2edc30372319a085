/*
 * Tracks the session replay lifecycle through four states and runs the matching callback on each
 * accepted transition: start only from NOT_STARTED, resume from STARTED or STOPPED, and stop only
 * from RESUMED. Each check and transition holds the instance lock, so calls made in the wrong
 * state are silently ignored.
 */
package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper

internal class LifecycleStateMachine(
    private val onStarted: (Application, ConfigurationWrapper) -> Unit = { _, _ -> },
    private val onResumed: () -> Unit = { },
    private val onStopped: (StopCleanConfig) -> Unit = { },
) : LifecycleHandler {
    @Volatile
    private var status: Status = Status.NOT_STARTED

    private enum class Status {
        NOT_STARTED, STARTED, RESUMED, STOPPED
    }

    // True in every state after a successful start, including STOPPED.
    override fun isStarted(): Boolean = synchronized(this) { status != Status.NOT_STARTED }

    override fun isWorking(): Boolean = synchronized(this) { status == Status.RESUMED }

    override fun isStopped(): Boolean = synchronized(this) { status == Status.STOPPED }

    override fun start(
        application: Application,
        config: ConfigurationWrapper,
    ) {
        synchronized(this) {
            if (!canBeStarted()) {
                return
            }

            // The callback runs inside the lock and before the status changes, so if it throws,
            // status stays NOT_STARTED and a later start can retry.
            onStarted(application, config)
            status = Status.STARTED
        }
    }

    override fun resume() {
        synchronized(this) {
            if (!canBeResumed()) {
                return
            }

            onResumed()
            status = Status.RESUMED
        }
    }

    override fun stop(cleanConfig: StopCleanConfig) {
        synchronized(this) {
            if (!canBeStopped()) {
                return
            }

            onStopped(cleanConfig)
            status = Status.STOPPED
        }
    }

    private fun canBeStarted(): Boolean = status == Status.NOT_STARTED

    // Accepting STOPPED lets the machine cycle resume, stop, resume again, while start is never
    // re-entered.
    private fun canBeResumed(): Boolean = status == Status.STARTED || status == Status.STOPPED

    private fun canBeStopped(): Boolean = status == Status.RESUMED

    companion object {
        fun builder(): Builder = Builder()
    }
}
