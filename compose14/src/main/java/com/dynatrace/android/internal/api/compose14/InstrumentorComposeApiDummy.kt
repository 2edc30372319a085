/*
 * Implements ComposeApi with an empty body for every callback, so each call is accepted and
 * ignored. Nothing is forwarded, recorded or stored, and the class holds no state. Calls may
 * therefore arrive in any order, or repeat, without any effect.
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

/**
 * Any method added to ComposeApi needs a matching empty override here, or this class will not
 * compile.
 */
internal class InstrumentorComposeApiDummy : ComposeApi {

    override fun onLayoutChange(layoutInfo: LayoutInfo) {}

    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {}

    override fun onDetach(layoutInfo: LayoutInfo) {}

    /**
     * The scroll amount is ignored, so any value, including zero, is accepted.
     */
    override fun onPostScroll(available: Long) {}

    override fun onPostFling() {}

    override fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) {}

    /**
     * Null coordinates and null text are ignored like any other argument, so a null value causes
     * no failure.
     */
    override fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean
    ) {
    }

    override fun onCompoundValueChange(modifier: Modifier) {}

    override fun onCompoundIdUpdate(previousId: Long, newId: Long) {}

    override fun onRecomposedTable(layoutInfo: LayoutInfo) {}

    override fun onRequestMeasure(layoutInfo: LayoutInfo) {}

    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {}

    override fun onSheetStateChange(sheetState: SheetState) {}

    override fun onNavigationDrawerStateChange(drawerState: DrawerState) {}

    override fun onModalDrawerStateChange(drawerState: ComposeDrawerState) {}

    override fun onBottomDrawerStateChange(drawerState: ComposeDrawerState) {}
}
