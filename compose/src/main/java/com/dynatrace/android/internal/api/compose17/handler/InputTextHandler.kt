/*
 * Reports text-field typing and focus changes to session replay tracking. When a layout node
 * attaches, onAttach stores its LayoutInfo on the compound node of its DTInputTextModifier. Later
 * callbacks that receive only a Modifier use that link to reach the node's coordinates and
 * semanticsId. Typed values and focus states are kept per semanticsId in two maps, and onDetach
 * clears both entries for a detached node. Every tracking call needs
 * InstrumentorComposeApi.composeViewHolder and is skipped while it is null.
 */
package com.dynatrace.android.internal.api.compose17.handler

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose.model.ViewHolder
import com.dynatrace.android.internal.api.compose.util.isValid
import com.dynatrace.android.internal.api.compose17.model.DTInputTextModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

internal class InputTextHandler {
    private var textInputValuesMap = mutableMapOf<Int, String>()
    private var focusStateMap = mutableMapOf<Int, Boolean>()

    fun onAttach(layoutInfo: LayoutInfo) {
        val modifier =
            try {
                // If no element is a DTInputTextModifier, casting the null result to a non-null
                // type throws. The catch turns that, like any other failure reading modifier info,
                // into null, so nothing is linked.
                layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTInputTextModifier }?.modifier as DTInputTextModifier
            } catch (e: Exception) {
                null
            }
        modifier?.compoundNode?.layoutInfo = layoutInfo
    }

    fun onDetach(layoutInfo: LayoutInfo) {
        with(layoutInfo) {
            // Clearing both entries means a node that gets the same semanticsId later starts
            // fresh: its first value change is only stored, and its next focus event is tracked
            // whatever its value.
            if (textInputValuesMap.keys.contains(semanticsId)) {
                textInputValuesMap.remove(semanticsId)
            }
            if (focusStateMap.keys.contains(semanticsId)) {
                focusStateMap.remove(semanticsId)
            }
        }
    }

    fun onTextFieldValueChange(
        input: String,
        modifier: Modifier,
    ) {
        val viewHolder = InstrumentorComposeApi.composeViewHolder ?: return
        // foldIn visits every modifier element, so each DTInputTextModifier whose node already has
        // a linked layoutInfo is handled.
        modifier.foldIn(Unit) { _, element ->
            (element as? DTInputTextModifier)?.let { dtModifier ->
                dtModifier.compoundNode?.let { node ->
                    node.layoutInfo?.let { layoutInfo ->
                        val storedValue = textInputValuesMap[layoutInfo.semanticsId]
                        // The value is stored before the check, so the first value seen for a node
                        // is never tracked. For example, "a" is only stored, "ab" is then tracked,
                        // and a repeated "ab" is skipped.
                        textInputValuesMap[layoutInfo.semanticsId] = input
                        if (storedValue != null &&
                            storedValue != input &&
                            layoutInfo.isValid()
                        ) {
                            TrackingManager.trackingApi.trackInputKeystroke(
                                text = input,
                                view = viewHolder.view,
                                coordinates = layoutInfo.coordinates,
                                window = viewHolder.window,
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
        focused: Boolean,
    ) {
        // This overload tracks straight away with the given coordinates, without checking or
        // updating focusStateMap.
        val text = annotatedString?.text ?: ""
        val viewHolder = InstrumentorComposeApi.composeViewHolder ?: return
        TrackingManager.trackingApi.trackInputFocus(
            text = text,
            view = viewHolder.view,
            coordinates = coordinates,
            focused = focused,
            window = viewHolder.window,
        )
    }

    fun onTextFieldStateFocus(
        charSequence: CharSequence?,
        modifier: Modifier?,
        focused: Boolean,
    ) {
        val viewHolder = InstrumentorComposeApi.composeViewHolder ?: return
        // Work is posted to the view's queue, so the modifier and its layoutInfo are read later on
        // the view's thread, not during this call.
        viewHolder
            .view
            .post {
                processTextFieldStateFocus(
                    charSequence,
                    modifier,
                    focused,
                    viewHolder,
                )
            }
    }

    private fun processTextFieldStateFocus(
        text: CharSequence?,
        modifier: Modifier?,
        focused: Boolean,
        viewHolder: ViewHolder,
    ) {
        modifier?.foldIn(Unit) { _, element ->
            (element as? DTInputTextModifier)?.let { dtModifier ->
                dtModifier.compoundNode?.let { node ->
                    val layoutInfo = node.layoutInfo ?: return@foldIn
                    if (layoutInfo.isValid()) {
                        processFocusTracking(
                            text = text,
                            coordinates = layoutInfo.coordinates,
                            semanticsId = layoutInfo.semanticsId,
                            focused = focused,
                            viewHolder = viewHolder,
                        )
                    }
                }
            }
        }
    }

    private fun processFocusTracking(
        text: CharSequence?,
        coordinates: LayoutCoordinates?,
        semanticsId: Int,
        focused: Boolean,
        viewHolder: ViewHolder,
    ) {
        val focusState = focusStateMap[semanticsId]
        // A missing entry is null, which differs from both true and false, so a node's first focus
        // event is always tracked. After that only changes are tracked: true, true, false tracks
        // the first and third.
        if (focusState != focused) { // We should avoid to duplicate focus and unfocus events
            focusStateMap[semanticsId] = focused
            TrackingManager.trackingApi.trackInputFocus(
                text = text?.toString() ?: "",
                view = viewHolder.view,
                coordinates = coordinates,
                focused = focused,
                window = viewHolder.window,
            )
        }
    }
}
