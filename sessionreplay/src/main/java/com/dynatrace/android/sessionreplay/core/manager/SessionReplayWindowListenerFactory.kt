/*
 * Supplies session replay touch and key listeners for windows, creating a new listener instance on
 * every call.
 */
package com.dynatrace.android.sessionreplay.core.manager

import android.view.Window

import com.dynatrace.android.sessionreplay.core.manager.listeners.ReplayOnKeyEventListener
import com.dynatrace.android.sessionreplay.core.manager.listeners.ReplayOnTouchEventListener
import com.dynatrace.android.window.WindowListenerFactory

class SessionReplayWindowListenerFactory : WindowListenerFactory {

    override fun generateOnTouchEventListener(window: Window?): ReplayOnTouchEventListener {
        return ReplayOnTouchEventListener()
    }

    override fun generateOnKeyEventListener(): ReplayOnKeyEventListener {
        return ReplayOnKeyEventListener()
    }
}
