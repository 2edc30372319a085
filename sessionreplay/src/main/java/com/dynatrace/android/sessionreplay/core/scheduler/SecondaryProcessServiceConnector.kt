/*
 * Runs a coroutine that checks every 30 seconds whether the messenger connection is bound and asks
 * for a bind when it is not. start cancels any earlier loop first. A successful check resets
 * attemptCount. Only an exception thrown by the bind call leads to exponential back-off, and after
 * MAX_RETRIES such failures the loop stops Session Replay and clears the pending tasks.
 */
package com.dynatrace.android.sessionreplay.core.scheduler

import android.content.Context
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.manager.ContextExecutor
import com.dynatrace.android.sessionreplay.core.manager.MainToSecondaryProcessCommunicator
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.pow

/**
 * The wait is 30 * 2^attemptCount seconds, which gives 30, 60, 120 and 240 s for attempts 0 to 3.
 */
private const val FIRST_ATTEMPT_RETRY_SECONDS = 30L

private const val MILLIS_IN_SECOND = 1000

/**
 * When attemptCount reaches 4, the loop stops the session instead of waiting again.
 */
private const val MAX_RETRIES = 4

internal class SecondaryProcessServiceConnector(private val contextExecutor: ContextExecutor) {

    internal var attemptCount = 0
    private var uniqueJob: Job? = null

    fun start() {
        // uniqueJob is replaced only when the executor runs the block below.
        uniqueJob?.cancel()

        contextExecutor.executeWithCoroutine { context, coroutineScope ->
            uniqueJob =
                coroutineScope.launch {
                    while (isActive) {
                        DTLogger.info("$TAG checking connection to secondary process")

                        if (MainToSecondaryProcessCommunicator.isBound()) {
                            DTLogger.info("$TAG connection is running fine")
                            attemptCount = 0
                            delay(30000L)
                            continue
                        }

                        DTLogger.info("$TAG connection does not exist")

                        try {
                            DTLogger.info("$TAG connection attempt ${attemptCount + 1}...")
                            // Binding completes asynchronously, and the next isBound check 30 s
                            // later shows the result. A normal return skips the retry counting
                            // below.
                            MainToSecondaryProcessCommunicator.bindWithSecondaryProcess(context)

                            delay(30000L)
                            continue
                        } catch (e: Exception) {
                            // try connecting and stop the session if it fails 4 times
                        }

                        // Reached only when the bind call threw.
                        if (attemptCount >= MAX_RETRIES) {
                            DTLogger.error("Failed to bind with secondary process after $MAX_RETRIES attempts, stopping Session Replay")
                            SessionReplayManager.lifecycleHandler.stop(false)
                            MainToSecondaryProcessCommunicator.resetPendingTasks()
                            return@launch
                        } else {
                            DTLogger.warning("$TAG something went wrong, will retry again later")

                            // For example, attemptCount 2 gives 30 * 4 = 120 s, which is 120000 ms
                            // after the multiplication.
                            val attemptDelay = FIRST_ATTEMPT_RETRY_SECONDS * (2.pow(attemptCount))
                            delay(attemptDelay * MILLIS_IN_SECOND)

                            attemptCount++
                        }
                    }
                }
        }
    }

    /**
     * Goes through Double and truncates the result; this is exact for the small powers of 2 used
     * here.
     */
    internal fun Int.pow(y: Int): Int = toDouble().pow(y).toInt()

    companion object {
        private const val TAG = "SecondaryProcessServiceConnector:"
    }
}
