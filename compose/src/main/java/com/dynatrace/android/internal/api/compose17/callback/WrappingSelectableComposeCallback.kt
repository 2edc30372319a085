package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundRadioModifier

/**
 * The value recorded on click is the selected flag captured when this wrapper was built; a click
 * that selects the button recomposes it, and the new flag reaches the node before it is read.
 */
class WrappingSelectableComposeCallback(
    private val onChange: () -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean,
) : () -> Unit { // ON_CLICK callback

    init {
        // reading the id creates the radio modifier's node, which then holds this composition's
        // selected flag, so the node that Compose keeps takes it over on update
        modifier.foldIn(Unit) { _, el ->
            if (el is DTCompoundRadioModifier) {
                el.id
                el.compoundValue = selected
            }
        }
    }

    override fun invoke() {
        modifier.foldIn(Unit) { _, el ->
            if (el is DTCompoundRadioModifier) {
                // The flag is stored as is, not inverted, and each matching modifier is reported
                // once.
                el.compoundValue = selected
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        onChange()
    }
}
