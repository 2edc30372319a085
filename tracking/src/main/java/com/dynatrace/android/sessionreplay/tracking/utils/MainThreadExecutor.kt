/*
 * Runs each submitted command on the main thread by posting it to a Handler on the main looper, so
 * the command runs later even when execute is called from the main thread.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

internal class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
