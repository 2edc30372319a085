/*
 * Wraps a checkbox's no-argument change callback. Each DTCompoundModifier in the modifier chain
 * first receives the toggled value and the change is reported for the whole modifier; only then
 * does the app's callback run.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.DTCompoundModifier

internal class WrappingCheckbox_Function0_ComposeCallback(
    private val onValueChange: () -> Unit,
    private val modifier: Modifier,
    private val checked: Boolean
) : () -> Unit {
    override fun invoke() {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundModifier) {
                // The new value is derived from the checked flag captured at construction, so
                // false gives true.
                element.setCompoundValue(!checked)
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }

        onValueChange()
    }
}
