/*
 * Declares retry handling with two callbacks and a way to clear its counter.
 */
package com.dynatrace.android.sessionreplay.core.manager

interface RetryManager {
    fun clearCounter()
    fun manageRetry(maxRetriesLambda: () -> Unit, retryLambda: () -> Unit)
}
