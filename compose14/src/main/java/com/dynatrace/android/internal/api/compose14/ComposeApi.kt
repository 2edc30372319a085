/*
 * Declares the Compose callbacks that instrumented code reports into. They cover layout attach,
 * detach and change, scrolling and flinging, text input and focus, compound value changes, table
 * recomposition, measuring and positioning, and sheet and drawer state changes.
 * InstrumentorComposeApiImpl routes each call to a handler, while InstrumentorComposeApiDummy
 * accepts every call and does nothing.
 */
package com.dynatrace.android.internal.api.compose14

import android.view.View
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState

internal interface ComposeApi {
    fun onLayoutChange(layoutInfo: LayoutInfo)
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View)
    fun onDetach(layoutInfo: LayoutInfo)
    fun onPostScroll(available: Long)
    fun onPostFling()
    fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier)
    /**
     * Coordinates and text may both be null, so an implementation must accept a focus change that
     * carries no layout or text.
     */
    fun onTextFieldStateFocus(coordinates: LayoutCoordinates?, annotatedString: AnnotatedString?, focused: Boolean)
    fun onCompoundValueChange(modifier: Modifier)
    fun onCompoundIdUpdate(previousId: Long, newId: Long)
    fun onRecomposedTable(layoutInfo: LayoutInfo)
    fun onRequestMeasure(layoutInfo: LayoutInfo)
    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo)
    fun onSheetStateChange(sheetState: SheetState)
    fun onNavigationDrawerStateChange(drawerState: DrawerState)
    /**
     * Material3 navigation drawers arrive as DrawerState, while modal and bottom drawers arrive
     * wrapped in ComposeDrawerState.
     */
    fun onModalDrawerStateChange(drawerState: ComposeDrawerState)
    fun onBottomDrawerStateChange(drawerState: ComposeDrawerState)
}
