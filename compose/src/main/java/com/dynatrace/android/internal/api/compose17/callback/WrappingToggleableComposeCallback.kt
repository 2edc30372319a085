/*
 * Wraps a toggleable value change. Each DTCompoundModifier gets the negation of toggleValue
 * captured at construction, not the incoming value, and the modifier is reported. Afterwards the
 * incoming value goes unchanged to the wrapped function.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundModifier

class WrappingToggleableComposeCallback(
    private val function: (Boolean) -> Unit,
    private val modifier: Modifier,
    private val toggleValue: Boolean,
) : (Boolean) -> Unit { // ON_VALUE_CHANGE callback

    override fun invoke(value: Boolean) {
        modifier.foldIn(Unit) { _, el ->
            if (el is DTCompoundModifier) {
                el.compoundValue = !toggleValue
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        function(value)
    }
}
