/*
 * Variant of UseCase whose start runs only for effect and returns Unit.
 */
package com.dynatrace.android.sessionreplay.core.usecases

import java.io.Serializable

fun interface UseCaseNoResult<P : Serializable?> : UseCase<P, Unit> {

    /**
     * Executes a [UseCaseNoResult].
     */
    override fun start(params: P)
}
