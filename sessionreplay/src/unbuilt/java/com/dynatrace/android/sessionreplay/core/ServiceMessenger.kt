/*
 * Groups static entry points for enqueuing work under an action code with an app Messenger,
 * processing an intent and reporting task completion.
 */
package com.dynatrace.android.sessionreplay.core

import android.content.Context
import android.content.Intent
import android.os.Messenger

// All messenger operations are no-ops in this build.
internal object ServiceMessenger {
    @JvmStatic
    fun enqueueWork(applicationContext: Context, action: Int, appMessenger: Messenger) {}

    @JvmStatic
    fun processIntent(intent: Intent) {}

    @JvmStatic
    fun notifyTaskFinished(isEventTask: Boolean) {}
}
