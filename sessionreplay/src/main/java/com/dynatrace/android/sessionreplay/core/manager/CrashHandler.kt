/*
 * Declares one parameterless crash operation, with no result, for implementations to supply.
 */
package com.dynatrace.android.sessionreplay.core.manager

internal interface CrashHandler {
    fun crash()
}
