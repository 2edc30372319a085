package com.dynatrace.android.compose

import com.dynatrace.agent.compose.userinteraction.sensor.UserInteractionsApi
import com.dynatrace.android.callback.CallbackCore
import com.dynatrace.android.callback.CallbackCore.ListenerActionType

/**
 * Runs a Compose click or toggle callback inside a user action ("Touch on <name>"), named after
 * the touched node's semantics, else the text inside the composable that was hit, else the
 * composable that was hit, else the given default.
 */
internal fun <T> runAsUserAction(defaultName: String, callback: () -> T): T =
    runAsUserAction(ListenerActionType.Clicked, actionName(defaultName, true), callback)

/**
 * The name of a user action: the default alone when semantics may not name it.
 */
internal fun actionName(defaultName: String, useSemantics: Boolean): String =
    if (!useSemantics) defaultName
    else SemanticsManager.getActionName() ?: UserInteractionsApi.lastHitText ?: UserInteractionsApi.lastHitFunctionName ?: defaultName

internal fun <T> runAsUserAction(type: ListenerActionType, name: String, callback: () -> T): T {
    CallbackCore.onUserActionEnter(type, name)
    try {
        return callback()
    } finally {
        CallbackCore.onUserActionExit(type)
    }
}
