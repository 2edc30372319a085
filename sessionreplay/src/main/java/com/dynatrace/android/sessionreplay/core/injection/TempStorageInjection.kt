/*
 * Builds a SaveScreenshotUseCase over an ImageRepository that wraps a LocalStorageImageDAO.Tmp,
 * all from the given application context. Nothing is cached, so each call returns a new chain of
 * instances.
 */
package com.dynatrace.android.sessionreplay.core.injection

import android.content.Context
import com.dynatrace.android.sessionreplay.core.usecases.screenshot.SaveScreenshotUseCase
import com.dynatrace.android.sessionreplay.data.daos.ImageDAO
import com.dynatrace.android.sessionreplay.data.daos.localstorage.LocalStorageImageDAO
import com.dynatrace.android.sessionreplay.data.repositories.ImageRepository

internal object TempStorageInjection {

    // region private methods

    private fun getImageRepository(appContext: Context): ImageRepository {
        return ImageRepository(getImageDAO(appContext))
    }

    private fun getImageDAO(appContext: Context): ImageDAO {
        // This is the only place the DAO type is chosen, so changing it changes where every
        // screenshot saved through this object is stored.
        return LocalStorageImageDAO.Tmp(appContext)
    }

    // endregion private methods

    // region usecases

    fun getSaveScreenshotUseCase(appContext: Context): SaveScreenshotUseCase {
        return SaveScreenshotUseCase(getImageRepository(appContext))
    }

    // endregion usecases
}
