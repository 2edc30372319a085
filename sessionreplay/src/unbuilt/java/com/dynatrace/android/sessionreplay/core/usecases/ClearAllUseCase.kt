/*
 * Clears stored data by running the session-deletion use case and then the screenshot-purge use
 * case, ignoring the incoming params.
 */
package com.dynatrace.android.sessionreplay.core.usecases

import com.dynatrace.android.sessionreplay.core.usecases.purge.PurgeScreenshotsUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.DeleteAllSessionsUseCase

class ClearAllUseCase(
    private val deleteAllSessionsUseCase: DeleteAllSessionsUseCase,
    private val purgeScreenshotsUseCase: PurgeScreenshotsUseCase
) : UseCase<UseCase.EmptyParams, Unit> {

    override fun start(params: UseCase.EmptyParams) {
        // Sessions go first; if this call throws, the screenshot purge below never runs.
        deleteAllSessionsUseCase.start(UseCase.EmptyParams)
        purgeScreenshotsUseCase.start(UseCase.EmptyParams)
    }
}
