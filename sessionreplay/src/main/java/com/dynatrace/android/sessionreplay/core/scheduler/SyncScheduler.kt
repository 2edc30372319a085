/*
 * Declares the start and stop contract for periodic sync scheduling.
 */
package com.dynatrace.android.sessionreplay.core.scheduler

internal interface SyncScheduler {
    fun startSync()
    fun stopSync()
}
