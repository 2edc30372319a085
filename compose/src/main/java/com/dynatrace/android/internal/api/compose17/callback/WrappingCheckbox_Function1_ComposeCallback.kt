/*
 * Wraps a checkbox value change. The incoming newState, not a captured flag, is written to each
 * DTCompoundModifier in the chain, and the modifier is reported once per match. Only then is
 * newState forwarded to the app's callback.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundModifier

class WrappingCheckbox_Function1_ComposeCallback(
    private val onValueChange: (Boolean) -> Unit,
    private val modifier: Modifier,
) : (Boolean) -> Unit { // ON_VALUE_CHANGE callback
    override fun invoke(newState: Boolean) {
        modifier.foldIn(Unit) { _, el ->
            if (el is DTCompoundModifier) {
                el.compoundValue = newState
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        onValueChange(newState)
    }
}
