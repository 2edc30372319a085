/*
 * Builds a lifecycle state machine by applying the given init block to a fresh builder, then
 * building it.
 */
@file:JvmName("LifecycleHandlerKt")

package com.dynatrace.android.sessionreplay.core.manager

internal fun lifecycleStateMachine(init: LifecycleStateMachineBuilder.() -> Unit): LifecycleStateMachine =
        LifecycleStateMachine.builder().apply(init).build()
