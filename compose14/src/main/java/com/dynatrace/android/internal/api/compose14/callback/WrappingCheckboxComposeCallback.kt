package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.ui.Modifier

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.DTCompoundModifier

/**
 * Wrapping compose callback that reports checkbox value changes.
 */
@Suppress("unused")
class WrappingCheckboxComposeCallback(
    private val onValueChange: () -> Unit, private val modifier: Modifier, private val checked: Boolean,
) : () -> Unit {

    override fun invoke() {
        // foldIn visits every element, so each DTCompoundModifier gets the new value and triggers
        // its own report before the app's handler runs.
        modifier.foldIn(Unit) { _, element ->
            // the new value is the inverse of the current checked state
            if (element is DTCompoundModifier) {
                element.setCompoundValue(!checked)
                InstrumentorComposeApi.onCompoundValueChange(modifier)
            }
        }
        // The app's handler always runs, whether or not a DTCompoundModifier was found.
        onValueChange.invoke()
    }

}
