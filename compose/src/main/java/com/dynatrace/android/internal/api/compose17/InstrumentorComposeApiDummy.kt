/*
 * Implements ComposeApi as a no-op that InstrumentorComposeApi installs when the compose-enabled
 * flag is false, so instrumented hooks still have a target but record nothing. Every method
 * ignores its arguments and returns immediately, and the class holds no state.
 */
package com.dynatrace.android.internal.api.compose17

import android.view.View
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState

/**
 * Because it is stateless, replacing it with a new instance on each flag change, as setComposeApi
 * does, loses nothing.
 */
internal class InstrumentorComposeApiDummy : ComposeApi {
    override fun onLayoutChange(layoutInfo: LayoutInfo) { /* no-op */ }
    override fun onDetach(layoutInfo: LayoutInfo) { /* no-op */ }
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) { /* no-op */ }
    override fun onPostScroll(available: Long) { /* no-op */ }
    override fun onPostFling() { /* no-op */ }
    override fun onTextFieldValueChange(input: String, modifier: Modifier) { /* no-op */ }
    /**
     * Both focus overloads are overridden, including the Modifier-based one, which is reached only
     * after InstrumentorComposeApi has seen a non-null modifier.
     */
    override fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean,
    ) { /* no-op */
    }

    override fun onTextFieldStateFocus(modifier: Modifier, charSequence: CharSequence?, focused: Boolean) { /* no-op */ }
    override fun onCompoundValueChange(modifier: Modifier) { /* no-op */ }
    override fun onCompoundIdUpdate(previousId: Long, newId: Long) { /* no-op */ }
    override fun onRecomposedTable(layoutInfo: LayoutInfo) { /* no-op */ }
    override fun onRequestMeasure(layoutInfo: LayoutInfo) { /* no-op */ }
    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) { /* no-op */ }
    override fun onNodePositioned(layoutInfo: LayoutInfo, childrenNodeIds: List<Int>) { /* no-op */ }

    /**
     * Material3 drawer and sheet events, and converted material drawer events, are ignored here
     * just like layout and input events.
     */
    override fun onNavigationDrawerStateChange(drawerState: DrawerState) { /* no-op */ }
    override fun onNavigationDrawerStateChangeV4(drawerState: DrawerState) { /* no-op */ }
    override fun onSheetStateChange(sheetState: SheetState) { /* no-op */ }
    override fun onDrawerStateChange(drawerState: ComposeDrawerState) { /* no-op */ }
}
