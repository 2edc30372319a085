/*
 * Reports each text edit of a field to InstrumentorComposeApi together with a fixed Modifier, then
 * hands the same buffer to an optional wrapped InputTransformation. Keyboard options come from the
 * wrapped transformation, or the Compose default when there is none.
 */
package com.dynatrace.android.internal.api.compose17.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.foundation.text.KeyboardOptions;
import androidx.compose.foundation.text.input.InputTransformation;
import androidx.compose.foundation.text.input.TextFieldBuffer;
import androidx.compose.ui.Modifier;

import com.dynatrace.android.internal.api.compose17.InstrumentorComposeApi;

/**
 * Custom InputTransformation class used for TextField using new InputTransformation.
 * Purpose of this class is to wrap original InputTransformation and add onTextFieldValueChange callback,
 * before input transformation (if any) is applied.
 */
public class CustomInputTransformation implements InputTransformation {

    /**
     * Passed unchanged with every reported value.
     */
    private final Modifier modifier;

    /**
     * Null means edits are only reported and the buffer is left as typed.
     */
    @Nullable
    private final InputTransformation inputTransformation;

    public CustomInputTransformation(Modifier modifier, @Nullable InputTransformation inputTransformation) {
        this.modifier = modifier;
        this.inputTransformation = inputTransformation;
    }

    @Override
    public void transformInput(@NonNull TextFieldBuffer textFieldBuffer) {
        // Runs before the wrapped transformation, so the reported text is the buffer as edited and
        // may differ from what that transformation leaves.
        InstrumentorComposeApi.onTextFieldValueChange(textFieldBuffer.asCharSequence().toString(), modifier);
        if (inputTransformation != null) {
            inputTransformation.transformInput(textFieldBuffer);
        }
    }

    @NonNull
    @Override
    public KeyboardOptions getKeyboardOptions() {
        if (inputTransformation != null) {
            return inputTransformation.getKeyboardOptions();
        }
        // Without a wrapped transformation this adds no keyboard restrictions.
        return KeyboardOptions.Companion.getDefault();
    }

}
