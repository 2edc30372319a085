/*
 * Assembles a CreateSerializedDataUseCase from the session and screenshot-job factories, passing
 * the tenant configuration straight through.
 */
package com.dynatrace.android.sessionreplay.core.usecases.json

import com.dynatrace.android.sessionreplay.core.configuration.TenantConfiguration
import com.dynatrace.android.sessionreplay.core.usecases.screenshotjob.factories.ScreenshotJobUseCaseFactory
import com.dynatrace.android.sessionreplay.core.usecases.session.factories.SessionUseCaseFactory

internal class SessionJsonUseCaseFactory(
    private val sessionUseCaseFactory: SessionUseCaseFactory,
    private val screenshotJobUseCaseFactory: ScreenshotJobUseCaseFactory,
    private val tenantConfiguration: TenantConfiguration
) {

    /**
     * Builds a new instance on each call; the session chunk use case is read from a property,
     * while the screenshot save use case comes from a factory method call.
     */
    fun getSessionJsonUseCaseFactory(): CreateSerializedDataUseCase {
        return CreateSerializedDataUseCase(
            createSessionChunkUseCase = sessionUseCaseFactory.createSessionChunkUseCase,
            saveScreenshotJobUseCase = screenshotJobUseCaseFactory.saveScreenshotJobUseCase(),
            tenantConfiguration = tenantConfiguration
        )
    }
}
