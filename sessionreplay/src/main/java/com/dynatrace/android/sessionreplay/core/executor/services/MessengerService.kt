/*
 * Receives stop codes from bound clients over a Messenger and turns them into stops of the session
 * replay lifecycle, handled on the main thread.
 */
package com.dynatrace.android.sessionreplay.core.executor.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.dynatrace.android.sessionreplay.core.manager.LifecycleHandler
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager
import com.dynatrace.android.sessionreplay.core.manager.StopCleanConfig

/**
 * Service handling messages that stop the session.
 */
internal class MessengerService : Service() {

    /**
     * Target we publish for clients to send messages to IncomingHandler
     */
    private lateinit var messenger: Messenger

    override fun onBind(intent: Intent): IBinder? {
        // A new Messenger is built on each bind, wrapping a handler that holds the lifecycle
        // handler taken from SessionReplayManager at that moment.
        messenger = Messenger(IncomingHandler(SessionReplayManager.lifecycleHandler))
        return messenger.binder
    }

    class IncomingHandler(private val lifecycleHandler: LifecycleHandler) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val what = msg.what
            // An emergency stop calls stop with StopCleanConfig.ALL and a current stop uses
            // StopCleanConfig.CURRENT; any other code falls through to the base Handler.
            if (what == MessengerCode.STOP_EMERGENCY.code) {
                lifecycleHandler.stop(StopCleanConfig.ALL)
            } else if (what == MessengerCode.STOP_CURRENT.code) {
                lifecycleHandler.stop(StopCleanConfig.CURRENT)
            } else {
                super.handleMessage(msg)
            }
        }
    }
}
