/*
 * Wraps a checkbox's value-change lambda so that each DTCompoundModifier in the modifier chain
 * gets the toggled value and is reported before the original lambda runs.
 */
package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.ui.Modifier
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.DTCompoundModifier

class WrappingCheckboxComposeCallback(
    private val onValueChange: () -> Unit,
    private val modifier: Modifier,
    private val checked: Boolean
) : () -> Unit {

    override fun invoke() {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                // The checked flag holds the state before the click, so its negation is the new
                // value.
                element.compoundValue = !checked
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        onValueChange()
    }
}
