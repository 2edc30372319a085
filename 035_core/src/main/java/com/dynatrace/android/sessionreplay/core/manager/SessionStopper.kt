package com.dynatrace.android.sessionreplay.core.manager

import com.dynatrace.android.sessionreplay.core.executor.services.MessengerCode
import com.dynatrace.android.sessionreplay.core.executor.services.SessionStopHandler

/**
 * In charge of sending the stop message to the session stop handler to end the SR session.
 */
class SessionStopper(private val sessionStopHandler: SessionStopHandler) {

    /**
     * true sends STOP_EMERGENCY and false sends STOP_CURRENT. The handler decides what each code
     * does.
     */
    fun run(removeAllData: Boolean) {
        if (removeAllData) {
            sessionStopHandler.execute(MessengerCode.STOP_EMERGENCY)
        } else {
            sessionStopHandler.execute(MessengerCode.STOP_CURRENT)
        }
    }
}
