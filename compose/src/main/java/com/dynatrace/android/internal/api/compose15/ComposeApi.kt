/*
 * Declares the Compose callbacks that InstrumentorComposeApi forwards to the active
 * implementation. These cover layout attach, detach and change; scroll and fling ends; text field
 * edits and focus; compound value and id updates; table recomposition; measure requests;
 * positioning; sheets and drawers. The real implementation is InstrumentorComposeApiImpl, used
 * when Compose tracking is on, and InstrumentorComposeApiDummy is used otherwise.
 */
package com.dynatrace.android.internal.api.compose15

import android.view.View
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.dynatrace.android.internal.api.compose15.model.ComposeDrawerState

internal interface ComposeApi {
    fun onLayoutChange(layoutInfo: LayoutInfo)
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View)
    fun onDetach(layoutInfo: LayoutInfo)
    fun onPostScroll(available: Long)
    fun onPostFling()
    fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier)
    fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean
    )

    fun onCompoundValueChange(modifier: Modifier)
    fun onCompoundIdUpdate(previousId: Long, newId: Long)
    fun onRecomposedTable(layoutInfo: LayoutInfo)
    fun onRequestMeasure(layoutInfo: LayoutInfo)
    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo)
    fun onSheetStateChange(sheetState: SheetState)
    fun onNavigationDrawerStateChange(drawerState: DrawerState)
    /**
     * Takes the module's own ComposeDrawerState model, unlike onNavigationDrawerStateChange, which
     * takes the material3 DrawerState.
     */
    fun onDrawerStateChange(drawerState: ComposeDrawerState)
}
