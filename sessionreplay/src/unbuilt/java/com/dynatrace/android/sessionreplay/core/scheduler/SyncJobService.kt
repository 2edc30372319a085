/*
 * Job service that enqueues a sync task on the shared task manager whenever the system starts the
 * job.
 */
package com.dynatrace.android.sessionreplay.core.scheduler

import android.app.job.JobParameters
import android.app.job.JobService

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.executor.TaskManagerImpl
import com.dynatrace.android.sessionreplay.core.executor.syncTask

class SyncJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        DTLogger.info("Starting SyncJobService")
        TaskManagerImpl.enqueueTask(applicationContext, syncTask())
        // Returning false reports the job as done at once; the enqueued task runs on its own.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
