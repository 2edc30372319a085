package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundRadioModifier

internal class WrappingSelectableComposeCallback(
    private val onChange: () -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean
) : () -> Unit {

    init {
        // reading the id creates the radio modifier's node, which then holds this composition's
        // selected flag, so the node that Compose keeps takes it over on update
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundRadioModifier) {
                element.id
                element.compoundValue = selected
            }
        }
    }

    override fun invoke() {
        // set our modifier value
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundRadioModifier) {
                // report that the user has changed the component
                element.compoundValue = selected
                // Unlike the checkbox and toggleable wrappers, the captured selected value is
                // stored as is, not inverted. One report is sent per matching element in the
                // chain.
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        // The original callback runs after reporting, even when no DTCompoundRadioModifier is
        // present.
        onChange()
    }

}
