package com.dynatrace.android.sessionreplay.model

/**
 * Recording mode of a session. The stored value is [state], read back by ordinal, so both must stay equal.
 */
enum class SessionState(val state: Int) {
    RECORDING(0),
    FULL(1),
    CRASH(2),
    TRIM_CRASH(3)
}
