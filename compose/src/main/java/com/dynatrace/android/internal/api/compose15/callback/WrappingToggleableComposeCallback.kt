package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.ui.Modifier
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.DTCompoundModifier

internal class WrappingToggleableComposeCallback(
    private val function: () -> Unit,
    private val modifier: Modifier,
    private val toggleValue: Boolean,
) : () -> Unit {
    override fun invoke() {
        //Update the value of the compound modifier and notify the instrumentorApi.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                // toggleValue is the value before the toggle, so the stored value is its inverse.
                // true records false.
                element.compoundValue = !toggleValue
                // Sent before function() runs, once for each compound modifier in the chain.
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
            return@foldIn
        }
        //Unwrap and invoke the original callback.
        function()
    }
}
