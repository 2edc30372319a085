/*
 * Outcome of a job sync: either stopped, or finished with total and successful job counts.
 */
package com.dynatrace.android.sessionreplay.core.usecases.sync

internal sealed class SyncJobsResult {
    object Stopped : SyncJobsResult()
    data class Finished(val totalJobs: Int, val successJobs: Int) : SyncJobsResult()
}
