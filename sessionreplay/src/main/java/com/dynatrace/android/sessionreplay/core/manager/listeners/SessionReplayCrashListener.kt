/*
 * Calls crashHandler.crash() for both Java and custom crash notifications, ignoring every crash
 * detail such as thread, exception, name, reason or stack trace.
 */
package com.dynatrace.android.sessionreplay.core.manager.listeners

import com.dynatrace.android.agent.crash.CrashListener
import com.dynatrace.android.sessionreplay.core.manager.CrashHandler

internal class SessionReplayCrashListener(
    private val crashHandler: CrashHandler
) : CrashListener {

    override fun notifyJavaCrash(thread: Thread?, exception: Throwable?) {
        crashHandler.crash()
    }

    override fun notifyCustomCrash(
        platformType: String?,
        crashName: String?,
        reason: String?,
        stacktrace: String?
    ) {
        crashHandler.crash()
    }
}
