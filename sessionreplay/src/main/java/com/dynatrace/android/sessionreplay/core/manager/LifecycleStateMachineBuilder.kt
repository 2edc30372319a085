/*
 * Declares chainable setters for the start, resume and stop callbacks, each returning the builder;
 * their signatures match the LifecycleStateMachine constructor parameters.
 */
package com.dynatrace.android.sessionreplay.core.manager

import android.app.Application
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationWrapper

interface LifecycleStateMachineBuilder {
    fun onStarted(onStarted: (Application, ConfigurationWrapper) -> Unit): LifecycleStateMachineBuilder

    fun onResumed(onResumed: () -> Unit): LifecycleStateMachineBuilder

    fun onStopped(onStopped: (StopCleanConfig) -> Unit): LifecycleStateMachineBuilder
}
