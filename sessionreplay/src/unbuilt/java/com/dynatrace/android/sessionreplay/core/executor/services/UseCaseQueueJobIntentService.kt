/*
 * Background worker that reads a serialized Task from each queued intent and runs it on a
 * TaskExecutor. onCreate initializes Injection and the ConfigurationController before any work is
 * handled, then subscribes to TaskManagerImpl. After the manager calls stop(), every later intent
 * is dropped. Intents without a task go to ServiceMessenger. While capture is disabled, only the
 * configuration-saving task types still run.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.JobIntentService
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.Injection
import com.dynatrace.android.sessionreplay.core.ServiceMessenger
import com.dynatrace.android.sessionreplay.core.configuration.ConfigurationController
import com.dynatrace.android.sessionreplay.core.emergencystop.emergencyStopIntent
import com.dynatrace.android.sessionreplay.core.executor.Task
import com.dynatrace.android.sessionreplay.core.executor.TaskExecutor
import com.dynatrace.android.sessionreplay.core.executor.TaskManagerImpl
import com.dynatrace.android.sessionreplay.core.executor.TaskType
import com.dynatrace.android.sessionreplay.core.executor.TasksObserver

internal class UseCaseQueueJobIntentService : JobIntentService(), TasksObserver {

    private val taskExecutor = TaskExecutor()
    private lateinit var configurationController: ConfigurationController
    /**
     * These task types run even while capture is disabled, so configuration can still be saved.
     */
    private val whitelistedTasks: HashSet<TaskType> = hashSetOf(
        TaskType.SAVE_SERVER_CONFIG,
        TaskType.SAVE_AGENT_CONFIG,
        TaskType.SAVE_TRANSMISSION_MODE
    )

    /**
     * Set by stop() and never cleared in this class, so this instance ignores all work that
     * arrives afterwards.
     */
    private var stopped = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below Android O, the start is passed to JobIntentService only if WAKE_LOCK is granted.
        // Otherwise the error is logged and the start is refused with START_NOT_STICKY.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val pm = applicationContext.packageManager
            val hasPermission: Int =
                pm.checkPermission(Manifest.permission.WAKE_LOCK, applicationContext.packageName)
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                super.onStartCommand(intent, flags, startId)
            } else {
                DTLogger.error("The permission Manifest.permission.WAKE_LOCK is not granted, Mobile Session Replay will not work")
                START_NOT_STICKY
            }
        } else {
            super.onStartCommand(intent, flags, startId)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the controller is built and before any onHandleWork call can read it.
        Injection.init(applicationContext)
        configurationController = ConfigurationController(this)

        TaskManagerImpl.subscribe(this)
    }

    override fun onDestroy() {
        // Pairs with the subscribe in onCreate, so the manager no longer holds this destroyed
        // service as an observer.
        TaskManagerImpl.unsubscribe(this)
        super.onDestroy()
    }

    override fun onHandleWork(intent: Intent) {
        // The task is read before the stopped check, but a stopped service discards it either way.
        val task = getTask(intent)
        if (stopped) {
            DTLogger.warning("Service was previously stopped")
            return
        }

        // An intent without a task is not simply dropped; it is forwarded to ServiceMessenger for
        // handling.
        if (task == null) {
            DTLogger.warning("Task is null.")
            ServiceMessenger.processIntent(intent)
            return
        }

        // Example: with capture disabled, a SAVE_SERVER_CONFIG task still runs, while a
        // TRACK_EVENT task is logged and discarded.
        if (!configurationController.isCaptureEnabled) {
            if (!whitelistedTasks.contains(task.type)) {
                DTLogger.warning("Capture disabled, discarding task $task.")
                return
            }
        }

        taskExecutor.execute(task)
        // Passes true only for TRACK_EVENT tasks. Discarded tasks and null tasks never reach this
        // notification.
        ServiceMessenger.notifyTaskFinished(task.type == TaskType.TRACK_EVENT)
    }

    override fun stop() {
        stopped = true
        // Broadcasts an emergency-stop intent built with true, so that receivers outside this
        // service learn of the stop.
        val intent = emergencyStopIntent(this,true)
        sendBroadcast(intent)
    }

    private fun getTask(intent: Intent): Task? {
        val bundle = intent.extras
        // Returns null when the extras are missing, the key is absent, or the stored value is not
        // a Task.
        return bundle?.getSerializable(TASK) as? Task
    }

    companion object {
        const val JOB_ID = 956823457
        const val TASK = "task"
    }
}
