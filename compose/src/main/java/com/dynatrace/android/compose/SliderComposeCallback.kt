package com.dynatrace.android.compose

import com.dynatrace.android.callback.CallbackCore.ListenerActionType

/**
 * Stands for the value change finished function of a slider (null when the app gives none): the
 * finished change is reported as a user action, named after the component unless semantics may
 * name it.
 */
class SliderComposeCallback(
    private val onValueChangeFinished: (() -> Unit)?,
    private val componentName: String,
    private val useSemantics: Boolean,
) : () -> Unit {
    override fun invoke() {
        runAsUserAction(ListenerActionType.Clicked, actionName(componentName, useSemantics)) { onValueChangeFinished?.invoke() }
    }
}
