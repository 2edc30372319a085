package com.dynatrace.android.compose

import com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi
import com.dynatrace.android.callback.CallbackCore
import com.dynatrace.android.callback.CallbackCore.ListenerActionType

/**
 * Runs a Compose click or toggle callback inside a user action ("Touch on <name>"), named after
 * the touched node's semantics, else the composable that was hit, else the given default.
 */
internal fun <T> runAsUserAction(defaultName: String, callback: () -> T): T {
    val name = SemanticsManager.getActionName() ?: UserInteractionsApi.lastHitFunctionName ?: defaultName
    CallbackCore.onUserActionEnter(ListenerActionType.Clicked, name)
    try {
        return callback()
    } finally {
        CallbackCore.onUserActionExit(ListenerActionType.Clicked)
    }
}
