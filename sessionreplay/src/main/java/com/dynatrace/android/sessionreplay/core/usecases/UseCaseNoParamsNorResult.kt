package com.dynatrace.android.sessionreplay.core.usecases

/**
 * Base interface to execute a single piece of business logic.
 *
 * A [UseCaseNoParamsNorResult] doesn't use any params and doesn't return a result.
 */
fun interface UseCaseNoParamsNorResult : UseCase<UseCase.EmptyParams, Unit> {

    /**
     * Executes a [UseCaseNoParamsNorResult].
     */
    override fun start(params: UseCase.EmptyParams): Unit = start()

    /**
     * A lambda implements this method; the forwarding overload above returns Unit, so this use
     * case never yields the base interface's nullable result.
     */
    fun start()
}
