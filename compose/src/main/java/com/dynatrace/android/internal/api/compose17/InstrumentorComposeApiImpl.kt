/*
 * Routes Compose instrumentation callbacks for layout, scrolling, text input, toggles, table
 * reloads, drawers and bottom sheets to dedicated handler objects, one per kind of UI event. Each
 * handler is created once per instance of this class. The scroll handler's scrollStatusProvider is
 * handed to the compound-button and table-reload handlers, so those two work from the same
 * provider object. Attach and detach calls fan out to several handlers, while most other callbacks
 * go to exactly one. Measure requests are the only case resolved here: the node's modifiers are
 * searched and the result is forwarded to the static InstrumentorComposeApi.
 */
package com.dynatrace.android.internal.api.compose17

import android.view.View

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString

import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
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
     * Declared before the handlers that read its scrollStatusProvider, because Kotlin initializes
     * properties in declaration order.
     */
    private val scrollEventHandler = ScrollEventHandler()
    private val compoundButtonsHandler = CompoundButtonsHandler(scrollEventHandler.scrollStatusProvider)
    private val inputTextHandler = InputTextHandler()
    private val tableReloadHandler = TableReloadHandler(scrollEventHandler.scrollStatusProvider)
    private val drawerHandler = DrawerHandler()
    private val navigationDrawerHandler = NavigationDrawerHandler()
    private val navigationDrawerHandlerV4 = NavigationDrawerHandlerV4()
    private val bottomSheetHandler = BottomSheetHandler()

    override fun onLayoutChange(layoutInfo: LayoutInfo) {
        scrollEventHandler.onLayoutChange(layoutInfo)
    }

    /**
     * Attach reaches the text, compound-button and table handlers, but not the scroll handler,
     * which only hears about layout changes and detaches.
     */
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        inputTextHandler.onAttach(layoutInfo)
        compoundButtonsHandler.onAttach(layoutInfo)
        tableReloadHandler.onAttach(layoutInfo)
    }

    /**
     * Detach reaches the same three handlers as attach, plus the scroll handler.
     */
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

    /**
     * Two overloads exist: this one takes layout coordinates and an AnnotatedString, and the next
     * takes a Modifier and a CharSequence.
     */
    override fun onTextFieldStateFocus(coordinates: LayoutCoordinates?, annotatedString: AnnotatedString?, focused: Boolean) {
        inputTextHandler.onTextFieldStateFocus(coordinates, annotatedString, focused)
    }

    /**
     * The handler's matching overload expects the text before the modifier, so the arguments are
     * reordered here.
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

    override fun onRecomposedTable(layoutInfo: LayoutInfo) {
        tableReloadHandler.onRecomposedTable(layoutInfo)
    }

    override fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // Returns the first modifier on the node that is a DTScrollModifier. Any exception from
        // reading the modifier info is treated as no match, so the request is still forwarded,
        // with false.
        fun findDTScrollModifier(): DTScrollModifier? {
            return try {
                layoutInfo.getModifierInfo().firstOrNull { it.modifier is DTScrollModifier }?.modifier as? DTScrollModifier
            } catch (e: Exception) {
                null
            }
        }
        val dtScrollModifier = findDTScrollModifier()
        // Only the presence of the scroll modifier is passed on, not the modifier itself.
        InstrumentorComposeApi.onRequestMeasure(layoutInfo, dtScrollModifier != null)
    }

    /**
     * This callback, together with onNodePositioned and onRecomposedTable, goes only to the
     * table-reload handler.
     */
    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        tableReloadHandler.dispatchOnPositionedCallbacks(layoutInfo)
    }

    override fun onNodePositioned(
        layoutInfo: LayoutInfo,
        childrenNodeIds: List<Int>,
    ) {
        tableReloadHandler.onNodePositioned(layoutInfo, childrenNodeIds)
    }

    override fun onSheetStateChange(sheetState: SheetState) {
        bottomSheetHandler.onSheetStateChange(sheetState)
    }

    /**
     * The two material3 drawer callbacks each go to their own handler instance, selected by which
     * callback fired.
     */
    override fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        navigationDrawerHandler.onDrawerStateChange(drawerState)
    }

    override fun onNavigationDrawerStateChangeV4(drawerState: DrawerState) {
        navigationDrawerHandlerV4.onDrawerStateChange(drawerState)
    }

    /**
     * This callback takes the library's own ComposeDrawerState model rather than material3
     * DrawerState and goes to the general DrawerHandler.
     */
    override fun onDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onDrawerChange(drawerState)
    }

}
