/*
 * Wraps a selectable element's semantics callback so each call first stores the captured selected
 * flag on every radio marker in the modifier chain and reports the change, then runs the original
 * callback.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsConfiguration

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.DTCompoundRadioModifier

class WrappingSelectableComposeCallback(
    private val onChange: (SemanticsConfiguration) -> Unit,
    private val modifier: Modifier, private val selected: Boolean
) : (SemanticsConfiguration) -> Unit {

    init {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundRadioModifier) {
                element.id
            }
        }
    }

    override fun invoke(configuration: SemanticsConfiguration) {
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundRadioModifier) {
                // The flag is stored as captured, while the toggle wrapper stores the inverse of
                // its flag.
                element.setCompoundValue(selected)
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        onChange.invoke(configuration)
    }

}
