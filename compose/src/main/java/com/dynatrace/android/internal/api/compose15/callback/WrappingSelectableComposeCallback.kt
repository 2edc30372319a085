package com.dynatrace.android.internal.api.compose15.callback

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsConfiguration
import com.dynatrace.android.internal.api.compose15.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose15.model.DTCompoundRadioModifier

/**
 * Wraps a selection callback. Unlike the checkbox and toggle wrappers, selected is stored without
 * inversion.
 */
internal class WrappingSelectableComposeCallback(
    private val onChange: (SemanticsConfiguration) -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean,
) : (SemanticsConfiguration) -> Unit {

    init {
        //Read the id of each radio modifier in the chain.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundRadioModifier) {
                element.id
            }
            return@foldIn
        }
    }

    override fun invoke(configuration: SemanticsConfiguration) {
        //Update the value of the compound modifier and notify the instrumentorApi.
        modifier.foldIn(Unit) { _, element ->
            if (element is DTCompoundRadioModifier) {
                // Only DTCompoundRadioModifier elements are updated. Other modifiers in the chain
                // keep their value.
                element.compoundValue = selected
                // The whole chain is passed, not the element, and before onChange runs.
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
            return@foldIn
        }
        //Unwrap and invoke the original callback.
        onChange(configuration)
    }
}
