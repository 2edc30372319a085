/*
 * Reports text-field keystrokes and focus changes to session replay tracking. onAttach links the
 * layout node to the DTInputTextModifier's compoundNode. onTextFieldValueChange later reads that
 * node's semanticsId and coordinates, and keeps the last text per semanticsId in
 * textInputValuesMap. A keystroke is reported only when a stored value exists and differs, so the
 * first value seen for a field is stored silently. onDetach drops the stored text; focus events
 * pass straight through without using the map.
 */
package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose17.model.DTInputTextModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

class InputTextHandler {

    /**
     * Holds the last seen text per semanticsId and is the baseline for detecting keystrokes.
     */
    private var textInputValuesMap: MutableMap<Int, String> = mutableMapOf()

    fun onAttach(layoutInfo: LayoutInfo) {
        val modifierInfo = try {
            layoutInfo.modifierInfo.find {
                it.modifier is DTInputTextModifier
            }?.modifier as DTInputTextModifier?
        } catch (ex: Exception) {
            null
        }

        modifierInfo?.compoundNode?.also {
            // Without this link, value changes for this field find no layoutInfo and are neither
            // stored nor tracked.
            it.layoutInfo = layoutInfo
        }
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        if (textInputValuesMap.keys.contains(layoutInfo.semanticsId)) {
            textInputValuesMap.remove(layoutInfo.semanticsId)
        }
    }

    fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) {
        // Returning here skips the map update too, so values seen while there is no holder are not
        // stored.
        val viewHolder = InstrumentorComposeApi.composeViewHolder ?: return

        val inputText = input.text
        modifier.foldIn(Unit) { _, element ->
            if (element is DTInputTextModifier) {
                element.compoundNode?.layoutInfo?.also { layoutInfo ->
                    val oldValue = textInputValuesMap[layoutInfo.semanticsId]
                    // The value is stored before comparing, so every change updates the baseline.
                    // Example: stored "a", new "ab" differ, so it is tracked; a repeated "ab"
                    // produces no event.
                    textInputValuesMap[layoutInfo.semanticsId] = inputText
                    if (oldValue != null && oldValue != inputText) {
                        // A detached node is skipped, but its new value has already been stored.
                        layoutInfo.coordinates.takeIf { it.isAttached }?.also {
                            TrackingManager.trackingApi.trackInputKeystroke(
                                inputText,
                                it,
                                viewHolder.view,
                                viewHolder.window
                            )
                        }
                    }
                }
            }
        }
    }

    fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean
    ) {
        val text = annotatedString?.text ?: ""
        // The coordinates may be null and are passed on as they are; without a view holder no
        // focus event is sent.
        val viewHolder = InstrumentorComposeApi.composeViewHolder ?: return

        TrackingManager.trackingApi.trackInputFocus(
            text,
            coordinates,
            viewHolder.view,
            viewHolder.window,
            focused
        )
    }
}
