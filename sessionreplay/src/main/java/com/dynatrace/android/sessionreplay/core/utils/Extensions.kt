/*
 * Shared helpers: an identity property, a SharedPreferences edit wrapper, and error logging that
 * writes to DTLogger and saves a log.
 */
package com.dynatrace.android.sessionreplay.core.utils

import android.content.SharedPreferences

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.usecases.log.SaveLogUseCase
import com.dynatrace.android.sessionreplay.model.Log

internal val <T> T.exhaustive: T
    get() = this

internal fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    // commit writes synchronously and returns a result; apply queues the write and returns at
    // once.
    if (commit) {
        editor.commit()
    } else {
        editor.apply()
    }
}

internal fun SaveLogUseCase.logError(visitId: String, message: String) {
    DTLogger.error("[$visitId] $message")
    start(SaveLogUseCase.Params(Log(visitId, message)))
}
