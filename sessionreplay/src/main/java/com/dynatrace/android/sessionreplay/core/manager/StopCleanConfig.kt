package com.dynatrace.android.sessionreplay.core.manager

/**
 * What a stop removes: all stored data, only the current session, or nothing.
 */
enum class StopCleanConfig {
    ALL, CURRENT, NONE
}
