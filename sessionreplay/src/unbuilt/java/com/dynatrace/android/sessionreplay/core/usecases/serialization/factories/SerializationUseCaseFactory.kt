/*
 * Creates the serialization use cases. Each method builds a new instance on every call, so callers
 * that share one factory never share use case objects.
 */
package com.dynatrace.android.sessionreplay.core.usecases.serialization.factories

import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeFullSessionSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeSessionUseCase

/**
 * None of these constructors take arguments, so the factory holds no state.
 */
internal class SerializationUseCaseFactory {
    fun serializeSessionUseCase() = SerializeSessionUseCase()
    fun serializeEventUseCase() = SerializeEventUseCase()
    fun serializeLogUseCase() = SerializeLogUseCase()
    fun serializeFullSessionSelfMonitoringUseCase() = SerializeFullSessionSelfMonitoringUseCase()
}
