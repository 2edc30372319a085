package com.dynatrace.android.sessionreplay.core.usecases

/**
 * Base interface to execute a single piece of business logic.
 *
 * A [UseCaseNoParams] doesn't use any params.
 *
 * @param R Represents the return type of the [UseCaseNoParams].
 */
fun interface UseCaseNoParams<out R> : UseCase<UseCase.EmptyParams, R> {

    /**
     * Executes a [UseCase].
     */
    override fun start(params: UseCase.EmptyParams): R? = start()

    /**
     * This is the only abstract method, so a lambda passed to this fun interface implements it;
     * the EmptyParams overload above just forwards here.
     */
    fun start(): R?
}
