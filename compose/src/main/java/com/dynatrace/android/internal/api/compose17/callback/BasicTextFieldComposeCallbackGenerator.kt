/*
 * Builds the wrapped change callbacks for basic text fields. The two value variants report the
 * text, tagged with the field's modifier, to InstrumentorComposeApi before calling the app's
 * callback. The state variant wraps the app's optional input transformation in a
 * CustomInputTransformation.
 */
package com.dynatrace.android.internal.api.compose17.callback

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi

object BasicTextFieldComposeCallbackGenerator {
    @JvmStatic
    fun generateStringCallback(onValueChange: (Any) -> Unit, modifier: Modifier): (value: String) -> Unit {
        return { value ->
            InstrumentorComposeApi.onTextFieldValueChange(value, modifier)
            onValueChange.invoke(value)
        }
    }

    @JvmStatic
    fun generateTextFieldValueCallback(onValueChange: (Any) -> Unit, modifier: Modifier): (value: TextFieldValue) -> Unit {
        return { value ->
            InstrumentorComposeApi.onTextFieldValueChange(value.text, modifier)
            onValueChange.invoke(value)
        }
    }

    @JvmStatic
    fun generateTextFieldStateCallback(
        modifier: Modifier,
        inputTransformation: InputTransformation?,
    ): InputTransformation {
        return CustomInputTransformation(
            modifier,
            inputTransformation,
        )
    }
}
