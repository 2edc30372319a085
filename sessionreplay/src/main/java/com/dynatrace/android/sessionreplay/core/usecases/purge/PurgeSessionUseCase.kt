/*
 * Purges for one visit by trimming that visit's session and then running the screenshot purge,
 * which takes no visit id.
 */
package com.dynatrace.android.sessionreplay.core.usecases.purge

import com.dynatrace.android.sessionreplay.core.usecases.UseCase
import com.dynatrace.android.sessionreplay.core.usecases.trim.TrimSessionUseCase
import com.dynatrace.android.sessionreplay.model.Result

internal class PurgeSessionUseCase(
    private val trimSessionUseCase: TrimSessionUseCase,
    private val purgeScreenshotsUseCase: PurgeScreenshotsUseCase
) : UseCase<String, Result<Long, Unit>> {
    override fun start(visitId: String): Result<Long, Unit> {
        // The trim result is not checked. The screenshot purge runs either way, and only its
        // Result is returned.
        trimSessionUseCase.start(visitId)

        return purgeScreenshotsUseCase.start()
    }
}
