/*
 * Wraps a KeyEvent to expose only its key code and action, with constants mirrored from KeyEvent
 * for comparing them.
 */
package com.dynatrace.android.sessionreplay.tracking.model

import android.view.KeyEvent

class UIKeyEvent(private val keyEvent: KeyEvent) {
    val keyCode: Int
        get() = keyEvent.keyCode

    val action: Int
        get() = keyEvent.action

    companion object {
        const val KEYCODE_BACK = KeyEvent.KEYCODE_BACK
        const val ACTION_DOWN = KeyEvent.ACTION_DOWN
        const val ACTION_UP = KeyEvent.ACTION_UP
    }
}
