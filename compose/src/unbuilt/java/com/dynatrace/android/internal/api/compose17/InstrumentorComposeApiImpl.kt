/*
 * Routes Compose instrumentation events to dedicated handlers. Layout attach and detach fan out to
 * the text, compound-button, table and scroll handlers, and scroll and fling go to the scroll
 * handler. Value and focus changes go to the input and compound handlers, and drawer and sheet
 * changes go to their own handlers. The scroll handler's status provider is shared with the
 * compound-button and table handlers.
 */
package com.dynatrace.android.internal.api.compose17

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString

import com.dynatrace.android.internal.api.compose17.handler.CompoundButtonsHandler
import com.dynatrace.android.internal.api.compose17.handler.DrawerHandler
import com.dynatrace.android.internal.api.compose17.handler.InputTextHandler
import com.dynatrace.android.internal.api.compose17.handler.ScrollEventHandler
import com.dynatrace.android.internal.api.compose17.handler.TableReloadHandler
import com.dynatrace.android.internal.api.compose17.handler.material3.BottomSheetHandler
import com.dynatrace.android.internal.api.compose17.handler.material3.NavigationDrawerHandler
import com.dynatrace.android.internal.api.compose17.handler.material3.NavigationDrawerHandlerV4
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose17.model.DTScrollModifier

internal class InstrumentorComposeApiImpl : ComposeApi {

    /**
     * Must stay declared before the compound-button and table handlers, because their initializers
     * read its scrollStatusProvider and property initializers run in declaration order.
     */
    private val scrollEventHandler = ScrollEventHandler()
    private val compoundButtonsHandler = CompoundButtonsHandler(scrollEventHandler.scrollStatusProvider)
    private val inputTextHandler = InputTextHandler()
    private val tableReloadHandler = TableReloadHandler(scrollEventHandler.scrollStatusProvider)
    private val drawerHandler = DrawerHandler()
    private val navigationDrawerHandler = NavigationDrawerHandler()
    private val navigationDrawerHandlerV4 = NavigationDrawerHandlerV4()
    private val bottomSheetHandler = BottomSheetHandler()

    override fun onLayoutChange(layoutInfo: LayoutInfo) = scrollEventHandler.onLayoutChange(layoutInfo)

    /**
     * Attach is not forwarded to the scroll handler, though detach is; attach order is text,
     * compound buttons, then table.
     */
    override fun onAttach(layoutInfo: LayoutInfo) {
        inputTextHandler.onAttach(layoutInfo)
        compoundButtonsHandler.onAttach(layoutInfo)
        tableReloadHandler.onAttach(layoutInfo)
    }

    override fun onDetach(layoutInfo: LayoutInfo) {
        inputTextHandler.onDetach(layoutInfo)
        scrollEventHandler.onDetach(layoutInfo)
        compoundButtonsHandler.onDetach(layoutInfo)
        tableReloadHandler.onDetach(layoutInfo)
    }

    override fun onPostScroll(available: Long) {
        scrollEventHandler.onPostScroll(available)
    }

    override fun onPostFling() {
        scrollEventHandler.onPostFling()
    }

    override fun onTextFieldValueChange(input: String, modifier: Modifier) {
        inputTextHandler.onTextFieldValueChange(input, modifier)
    }

    override fun onTextFieldStateFocus(coordinates: LayoutCoordinates?, annotatedString: AnnotatedString?, focused: Boolean) {
        inputTextHandler.onTextFieldStateFocus(coordinates, annotatedString, focused)
    }

    /**
     * The handler takes the character sequence before the modifier, so the arguments are reordered
     * here.
     */
    override fun onTextFieldStateFocus(modifier: Modifier, charSequence: CharSequence?, focused: Boolean) {
        inputTextHandler.onTextFieldStateFocus(charSequence, modifier, focused)
    }

    override fun onCompoundValueChange(modifier: Modifier) {
        compoundButtonsHandler.onCompoundValueChange(modifier)
    }

    override fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        compoundButtonsHandler.onCompoundIdUpdate(previousId, newId)
    }

    override fun onRecomposedTable(layoutInfo: LayoutInfo) = tableReloadHandler.onRecomposedTable(layoutInfo)

    override fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // When no element matches, casting the resulting null to the non-null DTScrollModifier
        // throws. The catch turns that into null, just as it does for any failure while reading
        // modifierInfo.
        val dtScrollModifier = try {
            layoutInfo.modifierInfo
                .firstOrNull { it.modifier is DTScrollModifier }
                ?.modifier as DTScrollModifier
        } catch (e: Exception) {
            null
        }

        // Only whether a scroll modifier was found is passed on, as a boolean, to the
        // InstrumentorComposeApi of the compose package rather than compose17.
        com.dynatrace.android.internal.api.compose.InstrumentorComposeApi.onRequestMeasure(layoutInfo, dtScrollModifier != null)
    }

    /**
     * Positioning dispatch and node-positioned events go only to the table handler.
     */
    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        tableReloadHandler.dispatchOnPositionedCallbacks(layoutInfo)
    }

    override fun onNodePositioned(layoutInfo: LayoutInfo, childrenNodeIds: List<Int>) {
        tableReloadHandler.onNodePositioned(layoutInfo, childrenNodeIds)
    }

    override fun onSheetStateChange(sheetState: SheetState) {
        // this is responsible for handling only compose material 3 + bottom sheet
        bottomSheetHandler.onSheetStateChange(sheetState)
    }

    override fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        // this is responsible for handling only compose material 3  + navigation drawer
        navigationDrawerHandler.onDrawerStateChange(drawerState)
    }

    override fun onNavigationDrawerStateChangeV4(drawerState: DrawerState) {
        // this is responsible for handling only compose material 3 versionV4  + navigation drawer
        navigationDrawerHandlerV4.onDrawerStateChange(drawerState)
    }

    /**
     * This generic ComposeDrawerState path is separate from the material3 DrawerState methods
     * above and is handled by DrawerHandler.onDrawerChange.
     */
    override fun onDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onDrawerChange(drawerState)
    }
}
