/*
 * Runs tasks that a bound process sends over a Messenger. Each message carries a serialized task
 * and an id. The service queues them on a single-worker coroutine scope and runs them one at a
 * time under a mutex. After each task it replies through the sender's replyTo messenger with the
 * task id. A stop request can set a shared flag that skips every task outside a short whitelist
 * until a reset task arrives. NewSessionStopHandler can reach this service only between onBind and
 * onUnbind or onDestroy.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.core.connection.ConnectivityChangeBroadcastReceiver
import com.dynatrace.android.sessionreplay.core.executor.Task
import com.dynatrace.android.sessionreplay.core.executor.TaskExecutor
import com.dynatrace.android.sessionreplay.core.executor.TaskType
import com.dynatrace.android.sessionreplay.core.injection.AgentInjection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SecondaryProcessService : Service(), StoppableTaskQueue {

    /**
     * These task types still run while the stopped flag is set; all other types, apart from the
     * reset task, are skipped.
     */
    private val whitelistedTasks = hashSetOf(
        TaskType.FLOW_STOP,
        TaskType.SAVE_SERVER_CONFIG,
        TaskType.SAVE_AGENT_CONFIG,
        TaskType.SAVE_TRANSMISSION_MODE,
    )

    /**
     * Runs on the main looper, and each message replaces the reply messenger with its replyTo, so
     * replies go to the latest sender.
     */
    private val secondaryMessenger = Messenger(
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                mainProcessMessenger = msg.replyTo
                val task = msg.getTaskOrNull()
                val taskId = msg.getTaskIdOrNull()
                if (task != null && taskId != null) {
                    enqueueTask(task, taskId)
                } else {
                    DTLogger.error("$TAG received invalid message: $msg")
                }
            }
        },
    )
    /**
     * SupervisorJob keeps one failing task coroutine from cancelling the scope and the tasks after
     * it. One worker starts the task coroutines in the order the tasks came, so a new session is
     * stored before the events sent after it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Held for a task's whole run and its replies, so no other task's steps come between them even
     * if a step suspends.
     */
    private val mutex = Mutex()

    private lateinit var taskExecutor: TaskExecutor
    private lateinit var sessionStopHandler: NewSessionStopHandler

    /**
     * Set from each incoming message and cleared on unbind and destroy, after which replies are
     * only logged as errors.
     */
    private var mainProcessMessenger: Messenger? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent and
     * other arguments are not used.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Injection is initialised here, before the two lateinit fields are read; onBind relies on
        // sessionStopHandler, and Android calls onCreate before onBind.
        AgentInjection.init(applicationContext)
        taskExecutor = AgentInjection.get().taskExecutor
        sessionStopHandler = AgentInjection.get().sessionStopHandler
        // The sync asks the provider whether the network is metered before it sends screenshots.
        registerReceiver(
            ConnectivityChangeBroadcastReceiver(AgentInjection.get().networkStatusProvider),
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    override fun onBind(intent: Intent?): IBinder? {
        DTLogger.info("$TAG CONNECTED")
        // Makes stop() reachable through the handler, which keeps only one queue, so a later
        // registration replaces this one.
        sessionStopHandler.registerQueue(this)
        return secondaryMessenger.binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        DTLogger.info("$TAG DISCONNECTED")
        sessionStopHandler.unregisterQueue()
        mainProcessMessenger = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        DTLogger.info("$TAG DESTROYED")
        sessionStopHandler.unregisterQueue()
        mainProcessMessenger = null
        super.onDestroy()
    }

    /**
     * With stopPending the shared flag blocks later non-whitelisted tasks; in both cases the bound
     * process is told to stop the session.
     */
    override fun stop(stopPending: Boolean) {
        DTLogger.info("$TAG stop is called")
        if (stopPending) stopped = true
        sendMessageToMainProcess(code = MessengerCode.STOP_SESSION)
    }

    private fun enqueueTask(task: Task, taskId: Int) {
        DTLogger.info("$TAG --->--->---> enqueue $taskId: $task")
        serviceScope.launch {
            mutex.withLock {
                try {
                    // The reset task only clears the flag and never reaches the executor; for
                    // example, after stop(true) a TRACK_EVENT is skipped but FLOW_STOP still runs.
                    if (task.type == TaskType.RESET_EMERGENCY_STOP_STATUS) {
                        stopped = false
                        DTLogger.info("$TAG executed $taskId: $task")
                    } else if (!stopped || whitelistedTasks.contains(task.type)) {
                        taskExecutor.execute(task)
                        DTLogger.info("$TAG executed $taskId: $task")
                    } else {
                        DTLogger.warning("$TAG $taskId: $task not executed, service was previously stopped")
                    }
                } catch (ex: Exception) {
                    DTLogger.error("$TAG failed $taskId: $task processing failed with error: $ex, ignoring task")
                }
                // Sent for every task, whether it ran, was skipped or failed, with its id under
                // TASK_ID.
                sendMessageToMainProcess(MessengerCode.TASK_PROCESSED, bundle = Bundle().apply { putInt(MessengerDataKeys.TASK_ID, taskId) })
                // A TRACK_EVENT task also gets a second message, which carries no data.
                if (task.type == TaskType.TRACK_EVENT) {
                    sendMessageToMainProcess(MessengerCode.TRACK_TASK_PROCESSED)
                }
            }
        }
    }

    /**
     * Note: we do not wait for the ack and do not handle the disconnection.
     */
    private fun sendMessageToMainProcess(code: MessengerCode, bundle: Bundle? = null) {
        // Read once into a local so the null check and the send use the same reference.
        val messenger = mainProcessMessenger
        if (messenger != null) {
            try {
                // The bundle may be null, giving a message that carries only its code in what.
                val msg = Message.obtain()
                msg.what = code.code
                msg.data = bundle
                messenger.send(msg)
            } catch (e: RemoteException) {
                DTLogger.error("$TAG Failed to send message to main process $e")
            }
        } else {
            DTLogger.error("$TAG Main process Messenger is not available.")
        }
    }

    /**
     * API 33 and later use the typed lookup, while older versions cast the value and yield null
     * when it is not a Task.
     */
    private fun Message.getTaskOrNull() =
        if (Build.VERSION.SDK_INT >= 33) {
            data.getSerializable(
                MessengerDataKeys.TASK,
                Task::class.java,
            )
        } else {
            data.getSerializable(MessengerDataKeys.TASK) as? Task
        }

    private fun Message.getTaskIdOrNull(): Int? = data.getInt(MessengerDataKeys.TASK_ID)

    companion object {
        private const val TAG = "---- SecondaryProcessService->"
        // Kept in the companion, so the flag is shared by every instance and survives a destroyed
        // and recreated service within the same process.
        private var stopped = false
    }
}
