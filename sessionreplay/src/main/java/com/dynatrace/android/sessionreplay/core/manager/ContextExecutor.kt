package com.dynatrace.android.sessionreplay.core.manager

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Runs work that needs the application context, optionally in a coroutine scope.
 */
internal interface ContextExecutor {
    fun execute(block: (Context) -> Unit)
    fun executeWithCoroutine(block: (Context, CoroutineScope) -> Unit)
}
