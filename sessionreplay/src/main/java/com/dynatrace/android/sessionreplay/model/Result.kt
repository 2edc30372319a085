/*
 * Holds either a success value or a typed error. Every accessor picks its branch with an
 * exhaustive when over the two subclasses. onSuccess and onError return the same instance, so
 * calls can be chained.
 */
package com.dynatrace.android.sessionreplay.model

sealed class Result<out T, out E> {
    data class Success<out T, out E>(val data: T) : Result<T, E>()
    data class Error<out T, out E>(val error: E) : Result<T, E>()

    fun getOrDefault(defaultValue: @UnsafeVariance T): T {
        return when (this) {
            is Success -> data
            is Error -> defaultValue
        }
    }

    fun getOrNull(): T? {
        return when (this) {
            is Success -> data
            is Error -> null
        }
    }

    inline fun getOrElse(errorHandler: (E) -> @UnsafeVariance T): T {
        return when (this) {
            is Success -> data
            is Error -> errorHandler(error)
        }
    }

    inline fun onSuccess(onSuccess: (T) -> Unit): Result<T, E> {
        if (this is Success) onSuccess(data)
        return this
    }

    inline fun onError(onError: (E) -> Unit): Result<T, E> {
        if (this is Error) onError(error)
        return this
    }

    /**
     * Both lambdas map to one type R; for example, Error("x") with onError = { 0 } gives 0.
     */
    inline fun <R> fold(onSuccess: (T) -> R, onError: (E) -> R): R {
        return when (this) {
            is Success -> onSuccess(data)
            is Error -> onError(error)
        }
    }
}
