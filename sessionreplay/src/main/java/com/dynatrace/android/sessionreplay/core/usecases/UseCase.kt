package com.dynatrace.android.sessionreplay.core.usecases

import java.io.Serializable

/**
 * Base interface to execute a single piece of business logic.
 *
 * A [UseCase] has a set of expected parameters [P] that you must pass to [start] in order to execute that use case.
 *
 * @param P Represents the parameters to be passed to [UseCase]. Required even if you don't pass anything
 *          (use [EmptyParams] instead).
 * @param R Represents the return type of the [UseCase].
 *
 * To support reporting [UseCase] errors [R] should be defined as a sealed type, e.g.:
 *
 * fun interface FetchUseCase: UseCase<FetchParams, FetchResult> {
 *     sealed class FetchResult {
 *         sealed class Success: FetchResult() {
 *             data class Data(val data: Data)
 *             object NoData: Success
 *         }
 *         sealed class Error: FetchResult() {
 *             data object CannotConnect: Error()
 *         }
 *     }
 * }
 */
fun interface UseCase<in P : Serializable?, out R> {

    /**
     * Executes a [UseCase].
     *
     * @param params Parameters to run the [UseCase].
     */
    fun start(params: P): R?

    /**
     * Base class for the parameters of a [UseCase].
     */
    open class Params : Serializable

    /**
     * Use this class to create a [UseCase] that doesn't require any params.
     * This is similar to creating a [Params] with no attributes.
     */
    object EmptyParams : Params() {
        /**
         * A fixed readable name replaces the default class name plus identity hash code, so the
         * single shared instance prints the same text on every run.
         */
        override fun toString(): String {
            return "EmptyParams"
        }
    }
}
