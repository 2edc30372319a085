package com.dynatrace.android.sessionreplay.core.executor.services

/**
 * Codes of the messages between the main and the secondary process; tasks themselves go with code 0.
 */
internal enum class MessengerCode(val code: Int) {
    STOP_EMERGENCY(1),
    STOP_CURRENT(2),
    STOP_SESSION(3),
    TASK_PROCESSED(4),
    TRACK_TASK_PROCESSED(5)
}
