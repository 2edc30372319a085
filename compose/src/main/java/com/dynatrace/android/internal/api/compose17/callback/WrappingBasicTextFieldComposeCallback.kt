/*
 * Callable wrapper that reports the new text with the field's modifier to InstrumentorComposeApi,
 * then passes the unchanged TextFieldValue on to the wrapped callback.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi

class WrappingBasicTextFieldComposeCallback(
    private val onValueChange: (value: TextFieldValue) -> Unit,
    private val modifier: Modifier,
) : (TextFieldValue) -> Unit {

    override fun invoke(value: TextFieldValue) {
        InstrumentorComposeApi.onTextFieldValueChange(value.text, modifier)
        onValueChange(value)
    }
}
