package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.ui.Modifier
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.DTCompoundModifier

/**
 * Wraps a no-argument checkbox callback. checked is the state captured when wrapped, so the value
 * after a click is its inverse.
 */
internal class WrappingCheckbox_Function0_ComposeCallback(
    private val onValueChange: () -> Unit,
    private val modifier: Modifier,
    private val checked: Boolean,
) : () -> Unit {

    override fun invoke() {
        //Update the value of the compound modifier and notify the instrumentorApi.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                // A click flips the box, so checked = false records true.
                element.compoundValue = !checked
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
            return@foldIn
        }
        //Unwrap and invoke the original callback.
        onValueChange()
    }
}
