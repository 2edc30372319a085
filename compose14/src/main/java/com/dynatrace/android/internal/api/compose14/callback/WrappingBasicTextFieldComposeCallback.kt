/*
 * Wraps a text field's value-change lambda so each new TextFieldValue is first reported with the
 * field's modifier, then passed unchanged to the original handler.
 */
package com.dynatrace.android.internal.api.compose14.callback

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.dynatrace.android.internal.api.compose14.InstrumentorComposeApi

/**
 * Wrapping compose callback that reports text field value changes.
 */
class WrappingBasicTextFieldComposeCallback(
    private val onValueChange: (value: TextFieldValue) -> Unit,
    private val modifier: Modifier
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // Reporting happens before the app's handler runs.
        InstrumentorComposeApi.onTextFieldValueChange(value, modifier)
        onValueChange.invoke(value)
    }
}
