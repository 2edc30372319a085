/*
 * Collects three lifecycle callbacks through chained setters and passes them to a new
 * LifecycleStateMachine in build(). The setters can be called in any order, or not at all.
 */
package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper

internal class Builder : LifecycleStateMachineBuilder {

    /**
     * Each callback starts as a no-op, so build() works even when a setter was never called.
     */
    private var onStarted: (Application, ConfigurationWrapper) -> Unit = { _, _ -> }
    private var onResumed: () -> Unit = { }
    private var onStopped: (StopCleanConfig) -> Unit = { }

    override fun onStarted(onStarted: (Application, ConfigurationWrapper) -> Unit): Builder {
        this.onStarted = onStarted
        return this
    }

    override fun onResumed(onResumed: () -> Unit): Builder {
        this.onResumed = onResumed
        return this
    }

    override fun onStopped(onStopped: (StopCleanConfig) -> Unit): Builder {
        this.onStopped = onStopped
        return this
    }

    /**
     * Each call creates a new machine with the callbacks set at that moment. Later setter calls do
     * not change machines that were already built.
     */
    fun build(): LifecycleStateMachine =
        LifecycleStateMachine(
            onStarted = onStarted, 
            onResumed = onResumed,
            onStopped = onStopped)
}
