/*
 * Queues tasks for a separate service process and delivers them over Android Messenger IPC,
 * keeping each one in a pending set until that process reports it finished. forwardTaskToSecondary
 * numbers each task and sends it at once if a messenger exists; otherwise onServiceConnected later
 * sends every unsent task. Replies come back through mainProcessMessenger, which is attached as
 * replyTo on every outgoing message, and either remove the finished task, stop the session or
 * decrement the test idling counter. The messenger, pending set and counter are written under
 * lock, and a disconnect marks every pending task unsent so it is sent again after rebinding.
 */
package com.dynatrace.android.sessionreplay.core.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.DynatraceTestIdlingResource
import com.dynatrace.android.sessionreplay.core.executor.Task
import com.dynatrace.android.sessionreplay.core.executor.services.MessengerCode
import com.dynatrace.android.sessionreplay.core.executor.services.MessengerDataKeys
import com.dynatrace.android.sessionreplay.core.executor.services.SecondaryProcessService

internal object MainToSecondaryProcessCommunicator {

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; whether it is set
     * decides if forwarding sends right away or waits.
     */
    private var secondaryMessenger: Messenger? = null
    /**
     * Read without the lock by isBound(), which the connector polls to decide whether to bind
     * again.
     */
    private var isBound: Boolean = false

    /**
     * Last id handed out; resetPendingTasks sets it back to zero, so ids start again at 1.
     */
    private var taskCounter: Int = 0
    /**
     * Holds both sent and waiting tasks; an entry leaves only on a matching TASK_PROCESSED reply
     * or a reset. PendingTask has no equals override, so every add inserts a new entry, and the
     * default set keeps insertion order.
     */
    private val pendingTasks: MutableSet<PendingTask> = mutableSetOf()

    private val lock = Any()

    fun isBound(): Boolean {
        return isBound
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives later through
     * serviceConnection. The boolean that bindService returns is ignored, so a failed bind shows
     * only as isBound staying false.
     */
    fun bindWithSecondaryProcess(context: Context) {
        val intent = Intent(context, SecondaryProcessService::class.java)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * The id is generated inside the lock, so concurrent callers get distinct increasing ids; for
     * example, three calls after a reset get 1, 2 and 3.
     */
    fun forwardTaskToSecondary(task: Task) {
        synchronized(lock) {
            val pendingTask: PendingTask =
                PendingTask(
                    task = task,
                    taskId = generateOrdinalId(),
                    sent = false,
                )
            pendingTasks.add(pendingTask)

            DTLogger.info("Task forward requested, added to pending tasks: ${pendingTask.taskId} - ${pendingTask.task.type}")

            if (secondaryMessenger != null) {
                // last() is the entry just added, because the set keeps insertion order and each
                // PendingTask is a distinct object.
                sendMessageToSecondaryProcess(pendingTasks.last())
            }
        }
    }

    /**
     * A later reply for a dropped id finds nothing to remove and is ignored.
     */
    fun resetPendingTasks() {
        synchronized(lock) {
            pendingTasks.clear()
            taskCounter = 0
        }
    }

    private val serviceConnection =
        object : ServiceConnection {
            // Builds the messenger from the binder before the loop, so the sends in the loop have
            // a target; tasks go out in insertion order.
            override fun onServiceConnected(componentName: ComponentName?, binder: IBinder) {
                synchronized(lock) {
                    isBound = true

                    DTLogger.info("----------  Secondary process service connected ----------")

                    DTLogger.info("Pending tasks to be sent: ${pendingTasks.map { it.task }}")

                    secondaryMessenger = Messenger(binder)

                    pendingTasks.forEach { task ->
                        if (!task.sent) {
                            sendMessageToSecondaryProcess(task)
                        }
                    }
                }
            }

            // Clearing sent makes the next onServiceConnected resend every still-pending task,
            // including any the other process already received.
            override fun onServiceDisconnected(componentName: ComponentName?) {
                synchronized(lock) {
                    isBound = false
                    secondaryMessenger = null

                    pendingTasks.forEach { task ->
                        task.sent = false
                    }

                    DTLogger.warning("Main process disconnected from secondary process.")
                }
            }
        }

    /**
     * Handles replies on the main looper.
     */
    private val mainProcessMessenger =
        Messenger(
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    when {
                        msg.what == MessengerCode.TASK_PROCESSED.code -> {
                            synchronized(lock) {
                                // -1 stands for a missing id, since generated ids start at 1.
                                val taskId = msg.data.getInt(MessengerDataKeys.TASK_ID, -1)
                                if (taskId >= 0) {
                                    DTLogger.info(">RECEIVED< taskId: $taskId has finished")
                                    pendingTasks.find { it.taskId == taskId }?.let { pendingTask ->
                                        pendingTasks.remove(pendingTask)
                                    }
                                } else {
                                    DTLogger.error("Invalid taskId received from secondary process: $taskId")
                                }
                            }
                        }

                        msg.what == MessengerCode.STOP_SESSION.code -> {
                            SessionReplayManager.lifecycleHandler.stop(false)
                        }

                        msg.what == MessengerCode.TRACK_TASK_PROCESSED.code -> {
                            DynatraceTestIdlingResource.decrement("Finished tracking task")
                        }

                        else -> {
                            DTLogger.error("Unknown message received from secondary process: ${msg.what}")
                        }
                    }
                }
            },
        )

    /**
     * Not synchronized itself; it is only called inside the lock in forwardTaskToSecondary.
     */
    private fun generateOrdinalId(): Int {
        taskCounter += 1
        return taskCounter
    }

    /**
     * Does nothing while no messenger is connected, so the task stays unsent until
     * onServiceConnected. The lock is reentrant, so callers that already hold it do not block.
     */
    private fun sendMessageToSecondaryProcess(pendingTask: PendingTask) {
        synchronized(lock) {
            secondaryMessenger?.let { messenger ->
                try {
                    val msg = Message.obtain()
                    msg.what = 0
                    val bundle = Bundle()
                    // putSerializable puts the task into the Bundle as a Serializable.
                    bundle.putSerializable(MessengerDataKeys.TASK, pendingTask.task)
                    bundle.putInt(MessengerDataKeys.TASK_ID, pendingTask.taskId) // Send taskId
                    msg.data = bundle
                    msg.replyTo = mainProcessMessenger
                    messenger.send(msg)
                    // Set only after send returns; if send throws, the task stays unsent until the
                    // next connection.
                    pendingTask.sent = true
                    DTLogger.info("Task ${pendingTask.taskId} sent to secondary process: ${pendingTask.task}")
                } catch (e: Exception) {
                    DTLogger.error("Failed to send message to secondary process: $e")
                }
            }
        }
    }
}
