package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.ui.Modifier
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.DTCompoundModifier

/**
 * Wraps a checkbox callback that already receives the new state, so the state is stored unchanged
 * rather than inverted.
 */
internal class WrappingCheckbox_Function1_ComposeCallback(
    private val onValueChange: (Boolean) -> Unit,
    private val modifier: Modifier,
) : (Boolean) -> Unit {
    override fun invoke(newState: Boolean) {
        //Update the value of the compound modifier and notify the instrumentorApi.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                element.compoundValue = newState
                // Runs once per compound modifier in the chain, before onValueChange, and always
                // passes the whole chain.
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
            return@foldIn
        }
        //Unwrap and invoke the original callback.
        onValueChange(newState)
    }
}
