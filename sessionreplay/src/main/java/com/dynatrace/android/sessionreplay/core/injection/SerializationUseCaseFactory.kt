/*
 * Hands out the session replay serialization use cases, one property per use case. Every getter
 * constructs a fresh instance on each read, so callers share no state through this factory and may
 * read the properties in any order.
 */
package com.dynatrace.android.sessionreplay.core.injection

import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeEventUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeFullSessionSelfMonitoringUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeLogUseCase
import com.dynatrace.android.sessionreplay.core.usecases.serialization.SerializeSessionUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SerializeDeviceInfoUseCase

/**
 * Holds no fields, so keeping a returned use case for reuse is up to the caller.
 */
internal class SerializationUseCaseFactory {

    // region Serialization

    val serializeSessionUseCase
        get() = SerializeSessionUseCase()

    val serializeEventUseCase
        get() = SerializeEventUseCase()

    val serializeLogUseCase
        get() = SerializeLogUseCase()

    val serializeFullSessionSelfMonitoringUseCase
        get() = SerializeFullSessionSelfMonitoringUseCase()

    /**
     * Built here with the others, even though this use case comes from the session package.
     */
    val serializeDeviceInfoUseCase
        get() = SerializeDeviceInfoUseCase()

    // end region Serialization
}
