/*
 * Wraps a checkbox click. Each DTCompoundModifier in the chain gets the negation of the checked
 * flag captured at construction, and the modifier is reported once per match before the app's
 * click handler runs.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundModifier

class WrappingCheckbox_Function0_ComposeCallback(
    private val onValueChange: () -> Unit,
    private val modifier: Modifier,
    private val checked: Boolean,
) : () -> Unit { // ON_CLICK callback
    override fun invoke() {
        modifier.foldIn(Unit) { _, el ->
            if (el is DTCompoundModifier) {
                // Example: captured checked = false, so true is recorded.
                el.compoundValue = !checked
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        onValueChange()
    }
}
