/*
 * Declares the callbacks for Compose layout, attach/detach, scroll, text input, toggles, drawers
 * and sheets that InstrumentorComposeApi forwards to, one method per hook. InstrumentorComposeApi
 * holds either InstrumentorComposeApiImpl or InstrumentorComposeApiDummy as its current
 * implementation, chosen by the compose-enabled flag.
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

internal interface ComposeApi {

    fun onLayoutChange(layoutInfo: LayoutInfo)

    fun onDetach(layoutInfo: LayoutInfo)

    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View)

    fun onPostScroll(available: Long)

    fun onPostFling()

    fun onTextFieldValueChange(input: String, modifier: Modifier)

    /**
     * There are two focus overloads: this one identifies the field by nullable layout coordinates
     * and annotated text, and the next one by a non-null Modifier.
     */
    fun onTextFieldStateFocus(coordinates: LayoutCoordinates?, annotatedString: AnnotatedString?, focused: Boolean)

    fun onTextFieldStateFocus(modifier: Modifier, charSequence: CharSequence?, focused: Boolean)

    fun onCompoundValueChange(modifier: Modifier)

    fun onCompoundIdUpdate(previousId: Long, newId: Long)

    fun onRecomposedTable(layoutInfo: LayoutInfo)

    fun onRequestMeasure(layoutInfo: LayoutInfo)

    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo)

    /**
     * childrenNodeIds comes from InstrumentorComposeApi.toSemanticsIdList applied to the node's
     * raw child list.
     */
    fun onNodePositioned(layoutInfo: LayoutInfo, childrenNodeIds: List<Int>)

    fun onNavigationDrawerStateChangeV4(drawerState: DrawerState)

    fun onNavigationDrawerStateChange(drawerState: DrawerState)

    fun onSheetStateChange(sheetState: SheetState)

    /**
     * Takes the internal drawer model, into which InstrumentorComposeApi converts both material
     * DrawerState and BottomDrawerState.
     */
    fun onDrawerStateChange(drawerState: ComposeDrawerState)
}
