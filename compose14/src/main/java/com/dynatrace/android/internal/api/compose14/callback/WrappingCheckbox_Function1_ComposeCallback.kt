/*
 * Wraps a checkbox callback that receives the new state. foldIn walks the modifier chain, and each
 * DTCompoundModifier stores newState and triggers onCompoundValueChange with the whole modifier;
 * afterwards the app's callback gets the same value.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.DTCompoundModifier

internal class WrappingCheckbox_Function1_ComposeCallback(
    private val onValueChange: (Boolean) -> Unit,
    private val modifier: Modifier
) : (Boolean) -> Unit {
    override fun invoke(newState: Boolean) {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                element.setCompoundValue(newState)
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        onValueChange.invoke(newState)
    }
}
