package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import android.view.View
import android.view.Window
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Lifecycle of one compose text field. Call startInput once while the field is not focused and has
 * text, then addKeystroke on every layout change while it is focused, then endInput once focus is
 * lost. startInput and endInput accept null coordinates, but addKeystroke requires them.
 * startInput takes no view or window, while addKeystroke and endInput need both. The no-op
 * implementation from EmptyComposeTrackerFactoryImpl ignores every call, so a caller holding that
 * tracker records nothing however the methods are ordered. Passing the current field text on each
 * call lets a tracker see the full value at each step rather than a single typed character.
 */
interface InputTracker {

    /**
     * To track the beginning of user input on a compose UI element.
     *
     * Find the code snippet below to use it:
     * ```
     *  BasicTextField(
     *      modifier = Modifier.onGloballyPositioned { layoutCoordinates = it },
     *      onTextLayout = {
     *          focusState?.let { fState ->
     *              if (!fState.isFocused && it.isNotEmpty()) {
     *                  viewTrackingHandler.startInput(it.text, layoutCoordinates)
     *              }
     *          }
     *      },
     *  )
     *  ```
     *
     * @param text The initial text for the text input tracking.
     * @param coordinates The layout coordinates for the text input.
     */
    fun startInput(
        text: String,
        coordinates: LayoutCoordinates?,
    )

    /**
     * To track user typing on a compose UI element.
     *
     * @note The order of execution of that method should be before [endInput].
     *
     * Find the code snippet below to use it:
     * ```
     *  BasicTextField(
     *      singleLine = singleLine,
     *      onTextLayout = { result ->
     *          focusState?.let { fState ->
     *              if (fState.isFocused) {
     *                  viewTrackingHandler.addKeystroke(result.text, layOutResultCoordinates, view, window)
     *              } else {
     *                  viewTrackingHandler.endInput(result.text, layOutResultCoordinates, view, window)
     *              }
     *          }
     *      },
     *      modifier =
     *          modifier
     *              .defaultMinSize(
     *                  minWidth = TextFieldDefaults.MinWidth,
     *                  minHeight = TextFieldDefaults.MinHeight,
     *              )
     *              .onGloballyPositioned {
     *                  layOutResultCoordinates = it
     *              }
     *              .onFocusChanged { focusState = it },
     *  )
     *  ```
     *
     *
     * @param text The text typed.
     * @param coordinates The layout coordinates of the text input.
     */
    fun addKeystroke(
        text: String,
        coordinates: LayoutCoordinates,
        view: View,
        window: Window,
    )

    /**
     * To track the end of input.
     *
     * @note The order of execution of that method should be after [addKeystroke].
     *
     * Find the code snippet below to use it:
     * ```
     *  BasicTextField(
     *      singleLine = singleLine,
     *      onTextLayout = { result ->
     *          focusState?.let { fState ->
     *              if (fState.isFocused) {
     *                  viewTrackingHandler.addKeystroke(result.text, layOutResultCoordinates, view, window)
     *              } else {
     *                  viewTrackingHandler.endInput(result.text, layOutResultCoordinates, view, window)
     *              }
     *          }
     *      },
     *      modifier =
     *          modifier
     *              .defaultMinSize(
     *                  minWidth = TextFieldDefaults.MinWidth,
     *                  minHeight = TextFieldDefaults.MinHeight,
     *              )
     *              .onGloballyPositioned {
     *                  layOutResultCoordinates = it
     *              }
     *              .onFocusChanged { focusState = it },
     *  )
     *  ```
     *
     * @param text The final text after the input is done.
     * @param coordinates The layout coordinate for the input.
     */
    fun endInput(
        text: String,
        coordinates: LayoutCoordinates?,
        view: View,
        window: Window,
    )
}
