/*
 * Wraps a toggleable's click lambda so each click first sets the inverse of the captured toggle
 * value on every compound marker in the modifier, reports it, then runs the original lambda.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.DTCompoundModifier

@Suppress("unused")
class WrappingToggleableComposeCallback(
    private val function: () -> Unit,
    private val modifier: Modifier,
    private val toggleValue: Boolean
) : () -> Unit {

    override fun invoke() {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                // The captured value is the state before the click, so false stores true.
                element.setCompoundValue(!toggleValue)
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        function.invoke()
    }

}
