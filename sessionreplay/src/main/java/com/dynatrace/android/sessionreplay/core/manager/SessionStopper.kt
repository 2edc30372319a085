package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.executor.services.NewSessionStopHandler

/**
 * In charge of sending the stop message to the session stop handler to end the SR session.
 */
internal class SessionStopper(private val sessionStopHandler: NewSessionStopHandler) {

    /**
     * true also holds back pending tasks until the stop is reset. The handler decides what each value
     * does.
     */
    fun run(removeAllData: Boolean) {
        sessionStopHandler.execute(removeAllData)
    }
}
