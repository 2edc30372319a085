package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTCompoundRadioModifier

/**
 * The value recorded on click is the selected flag captured when this wrapper was built.
 */
class WrappingSelectableComposeCallback(
    private val onChange: () -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean,
) : () -> Unit { // ON_CLICK callback

    init {
        // reads the id of the radio modifier on creation
        modifier.foldIn(Unit) { _, el ->
            if (el is DTCompoundRadioModifier) {
                el.id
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
