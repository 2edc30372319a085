package com.dynatrace.android.sessionreplay.core.executor.services

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.dynatrace.android.logging.DTLogger

/**
 * We use bounded service to send messages.
 */
internal class MessengerClient {

    /**
     * This might be null until service is connected
     */
    private var messenger: Messenger? = null
    /**
     * This is set only by the connection callbacks, so notify drops codes sent before
     * onServiceConnected arrives.
     */
    private var bound = false
    /**
     * Whether bindService has been called and not yet matched by unbindService.
     */
    private var bindRequested = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            messenger = Messenger(service)
            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            messenger = null
            bound = false
        }
    }

    /**
     * Don't have overload to expose Message type. This code path is dealing with IPC, so errors are logged.
     */
    fun notify(message: MessengerCode) {
        if (!bound) {
            return
        }
        // Only what carries the code; arg1 and arg2 are always zero.
        val msg = Message.obtain(null, message.code, 0, 0)
        try {
            messenger?.send(msg)
        } catch (e: RemoteException) {
            // A RemoteException without a message is swallowed without logging.
            e.localizedMessage?.let {
                DTLogger.error("MessengerClient $it")
            }
        }
    }

    fun bind(context: Context) {
        if (bindRequested) return
        val intent = Intent(context, MessengerService::class.java)
        bindRequested = context.bindService(
            intent,
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun unbind(context: Context) {
        if (!bindRequested) return
        context.unbindService(connection)
        bindRequested = false
        // unbindService does not trigger onServiceDisconnected, so the flag is cleared here;
        // notify checks only this flag.
        bound = false
    }
}
