/*
 * Wires a CreateSessionChunkUseCase from its collaborators: three serializers (session, event,
 * log) from the serialization factory, a logs-by-visit-id lookup from the log factory, device info
 * from a top-level factory function, and the tenant configuration held by this class.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.factories

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.log.factories.LogUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.serialization.factories.SerializationUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.getGetSessionDeviceInfoUseCase
import com.dynatrace.android.sessionreplay.core.usecases.sessionchunk.CreateSessionChunkUseCase

internal class SessionChunkUseCaseFactory(
    private val logUseCaseFactory: LogUseCaseFactory,
    private val serializationUseCaseFactory: SerializationUseCaseFactory,
    private val tenantConfiguration: TenantConfiguration
) {

    /**
     * Builds a new chunk use case on each call. The arguments are positional, so their order must
     * match CreateSessionChunkUseCase's constructor.
     */
    fun getCreateSessionChunkUseCase(): CreateSessionChunkUseCase =
        CreateSessionChunkUseCase(
            serializationUseCaseFactory.serializeSessionUseCase(),
            serializationUseCaseFactory.serializeEventUseCase(),
            serializationUseCaseFactory.serializeLogUseCase(),
            logUseCaseFactory.getLogsByVisitIdUseCase(),
            getGetSessionDeviceInfoUseCase(),
            tenantConfiguration
        )
}
