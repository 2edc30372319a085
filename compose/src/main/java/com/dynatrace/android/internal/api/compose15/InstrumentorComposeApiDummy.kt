/*
 * Implements every ComposeApi callback as a no-op returning Unit. InstrumentorComposeApi installs
 * it while the Compose setting is false, so its forwarding methods never need to check the setting
 * on each call.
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

/**
 * Holds no fields, so nothing is lost or left to clean up when it is swapped out.
 * InstrumentorComposeApi creates a fresh instance each time the setting changes to false.
 */
internal class InstrumentorComposeApiDummy : ComposeApi {
    override fun onLayoutChange(layoutInfo: LayoutInfo) = Unit

    /**
     * Layouts attached while this instance is active never reach any handler. A later switch to
     * true builds a new InstrumentorComposeApiImpl with new handler instances, so they do not know
     * of those layouts.
     */
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) = Unit

    override fun onDetach(layoutInfo: LayoutInfo) = Unit

    override fun onPostScroll(available: Long) = Unit

    override fun onPostFling() = Unit

    override fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) = Unit

    override fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean
    ) = Unit

    override fun onCompoundValueChange(modifier: Modifier) = Unit

    override fun onCompoundIdUpdate(previousId: Long, newId: Long) = Unit

    override fun onRecomposedTable(layoutInfo: LayoutInfo) = Unit

    override fun onRequestMeasure(layoutInfo: LayoutInfo) = Unit

    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) = Unit

    override fun onSheetStateChange(sheetState: SheetState) = Unit

    override fun onNavigationDrawerStateChange(drawerState: DrawerState) = Unit

    override fun onDrawerStateChange(drawerState: ComposeDrawerState) = Unit
}
