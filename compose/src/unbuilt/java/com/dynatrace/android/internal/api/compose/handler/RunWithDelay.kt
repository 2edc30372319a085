/*
 * Waits in the caller's coroutine, then runs the task. It skips the task if the scope is already
 * inactive or the wait is cancelled, and swallows a cancellation thrown by the task.
 */
package com.dynatrace.android.internal.api.compose.handler

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runWithDelay(
    delayMillis: Long,
    task: () -> Unit
) {
    if (isActive) {
        try {
            delay(delayMillis)
        } catch (e: CancellationException) {
            return // Coroutine was cancelled before the delay ended
        }

        try {
            task()
        } catch (e: CancellationException) {
            // Task was cancelled
        }
    }
}
