package com.dynatrace.android.compose

import com.dynatrace.android.callback.CallbackCore.ListenerActionType

/**
 * Called when a swipeable (material SwipeableState) is flung at the end of a drag: the swipe is
 * reported as a user action.
 */
object SwipeableComposeCallback {

    @JvmStatic
    fun onPerformFling(swipeableState: Any, velocity: Float, useSemantics: Boolean) {
        runAsUserAction(ListenerActionType.Clicked, actionName("Swipe", useSemantics)) {}
    }
}
