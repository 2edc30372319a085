/*
 * Stands in for a toggleable's change callback. It marks each DTCompoundModifier in the chain with
 * the coming value, reports the modifier, then passes the received value unchanged to the wrapped
 * function.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundModifier

internal class WrappingToggleableComposeCallback(
    private val function: (Boolean) -> Unit,
    private val modifier: Modifier,
    private val toggleValue: Boolean
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                // The stored value is the negated state captured at construction, so false here
                // records true.
                element.compoundValue = !toggleValue
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        function(value)
    }

}
