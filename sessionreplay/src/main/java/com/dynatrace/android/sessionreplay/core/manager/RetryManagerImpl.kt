/*
 * Counts consecutive retries: the first three calls run the retry action, and the fourth resets
 * the counter and runs the max-retries action instead.
 */
package com.dynatrace.android.sessionreplay.core.manager

class RetryManagerImpl : RetryManager {
    private var retries = 0

    override fun clearCounter() {
        retries = 0
    }

    override fun manageRetry(maxRetriesLambda: () -> Unit, retryLambda: () -> Unit) {
        if (retries < MAX_RETRIES) {
            retries++
            retryLambda()
        } else {
            clearCounter()
            maxRetriesLambda()
        }
    }

    companion object {
        private const val MAX_RETRIES = 3
    }
}
