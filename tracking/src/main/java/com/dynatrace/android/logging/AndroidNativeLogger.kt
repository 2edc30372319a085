/*
 * Passes each tag and message unchanged to the matching android.util.Log call, one method per
 * severity: debug, info, warning and error.
 */
package com.dynatrace.android.logging

import android.util.Log

/**
 * Writes DTLogger's messages to logcat.
 */
internal class AndroidNativeLogger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun warning(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
