/*
 * Reports typing and focus changes in instrumented Compose text fields to the session replay
 * tracking API. onAttach stores the node's LayoutInfo on the DTInputTextModifier's compoundNode.
 * onTextFieldValueChange finds it again through the modifier chain and keys the last seen text by
 * its semanticsId, and onDetach drops that entry. No event is tracked while
 * InstrumentorComposeApi.composeViewHolder is null.
 */
package com.dynatrace.android.internal.api.compose14.handler

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.model.DTInputTextModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class InputTextHandler {

    /**
     * Last text per field, keyed by semanticsId.
     */
    private var textInputValuesMap: MutableMap<Int, String?> = mutableMapOf()

    fun onAttach(layoutInfo: LayoutInfo) {
        // Any failure while looking up the modifier means there is nothing to attach
        val dynatraceModifier = try {
            // With no match, casting the null from firstOrNull throws, and the catch turns that
            // into null too.
            layoutInfo.getModifierInfo()
                .firstOrNull { it.modifier is DTInputTextModifier }
                ?.modifier as DTInputTextModifier
        } catch (e: Exception) {
            null
        }
        dynatraceModifier?.compoundNode?.let { compoundNode ->
            compoundNode.layoutInfo = layoutInfo
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        // Without an entry, the field's next change is treated as its first.
        if (textInputValuesMap.keys.contains(layoutInfo.semanticsId)) {
            textInputValuesMap.remove(layoutInfo.semanticsId)
        }
    }

    fun onTextFieldValueChange(
        input: TextFieldValue,
        modifier: Modifier,
    ) {
        InstrumentorComposeApi.composeViewHolder?.let { composeViewHolder ->
            val currentInput: String = input.text
            // Only DTInputTextModifier elements whose compoundNode got layoutInfo in onAttach lead
            // to any work.
            modifier.foldIn(Unit) { _, element ->
                (element as? DTInputTextModifier)?.let { dynatraceModifier ->
                    dynatraceModifier.compoundNode?.layoutInfo?.let { layoutInfo ->
                        val previousInput = textInputValuesMap[layoutInfo.semanticsId]

                        textInputValuesMap[layoutInfo.semanticsId] = currentInput

                        // A field's first value only seeds the map: "a" is stored silently, then
                        // "ab" differs and is tracked, while a call with unchanged text, such as a
                        // cursor move, tracks nothing.
                        if (previousInput != null && previousInput != currentInput) {
                            layoutInfo.coordinates.let { coordinates ->
                                if (coordinates.isAttached) {
                                    TrackingManager.trackingApi.trackInputKeystroke(
                                        currentInput,
                                        coordinates = coordinates,
                                        view = composeViewHolder.view,
                                        window = composeViewHolder.window,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean,
    ) {
        // A null annotated string is sent as empty text.
        val currentFocusText = annotatedString?.text ?: ""

        InstrumentorComposeApi.composeViewHolder?.let { composeViewHolder ->
            TrackingManager.trackingApi.trackInputFocus(
                currentFocusText,
                coordinates,
                composeViewHolder.view,
                composeViewHolder.window,
                focused,
            )
        }
    }
}
