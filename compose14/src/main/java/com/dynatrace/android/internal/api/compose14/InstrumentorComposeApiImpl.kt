/*
 * Routes each ComposeApi callback to handler objects that this class creates once and keeps for
 * its lifetime, and reports measure requests directly to InstrumentorComposeApi. Attach and detach
 * fan out to several handlers, while scroll, text, compound, table, sheet and drawer events each
 * go to a single handler. The compound-button and table handlers are built from the scroll
 * handler's scrollStatusProvider, so the scroll handler has to be built first.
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
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi
import com.dynatrace.android.internal.api.compose14.handler.CompoundButtonsHandler
import com.dynatrace.android.internal.api.compose14.handler.DrawerHandler
import com.dynatrace.android.internal.api.compose14.handler.InputTextHandler
import com.dynatrace.android.internal.api.compose14.handler.ScrollEventHandler
import com.dynatrace.android.internal.api.compose14.handler.TableReloadHandler
import com.dynatrace.android.internal.api.compose14.handler.material3.BottomSheetHandler
import com.dynatrace.android.internal.api.compose14.handler.material3.NavigationDrawerHandler
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.DTScrollModifier

internal class InstrumentorComposeApiImpl : ComposeApi {

    /**
     * Kotlin runs property initializers in declaration order, so this must stay above the handlers
     * that read its scrollStatusProvider; placed lower, they would see an uninitialized field.
     */
    private val scrollEventHandler = ScrollEventHandler()
    /**
     * Takes its scroll status from the scroll handler's provider, as the table handler below does.
     */
    private val compoundButtonsHandler = CompoundButtonsHandler(scrollEventHandler.scrollStatusProvider)
    private val inputTextHandler = InputTextHandler()
    private val tableReloadHandler = TableReloadHandler(scrollEventHandler.scrollStatusProvider)
    private val drawerHandler = DrawerHandler()
    private val navigationDrawerHandler = NavigationDrawerHandler()
    private val bottomSheetHandler = BottomSheetHandler()

    override fun onLayoutChange(layoutInfo: LayoutInfo) {
        scrollEventHandler.onLayoutChange(layoutInfo)
    }

    /**
     * Attach notifies the text, compound and table handlers in that order; the scroll handler and
     * the view argument take no part.
     */
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        inputTextHandler.onAttach(layoutInfo)
        compoundButtonsHandler.onAttach(layoutInfo)
        tableReloadHandler.onAttach(layoutInfo)
    }

    /**
     * Detach reaches the same handlers as attach plus the scroll handler, which is notified
     * second.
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

    override fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) {
        inputTextHandler.onTextFieldValueChange(input, modifier)
    }

    override fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean
    ) {
        inputTextHandler.onTextFieldStateFocus(coordinates, annotatedString, focused)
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

    // Reports whether the measured node carries a scroll modifier
    override fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // Yields the first DTScrollModifier in the node's modifier chain, or null if there is
        // none; an Exception thrown while reading the chain is caught and also gives null, so the
        // report below still runs.
        val modifier = try {
            layoutInfo.getModifierInfo().firstOrNull {
                it.modifier is DTScrollModifier
            }?.modifier as DTScrollModifier?
        } catch (e: Exception) {
            null
        }

        // The flag is true only when a DTScrollModifier was found: a chain holding padding plus a
        // DTScrollModifier gives true, while a chain without one, or a failed read, gives false.
        InstrumentorComposeApi.onRequestMeasure(
            layoutInfo,
            modifier != null,
        )
    }

    /**
     * Positioning callbacks go only to the table handler.
     */
    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        tableReloadHandler.dispatchOnPositionedCallbacks(layoutInfo)
    }

    override fun onSheetStateChange(sheetState: SheetState) {
        bottomSheetHandler.onSheetStateChange(sheetState)
    }

    override fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        navigationDrawerHandler.onNavigationDrawerStateChange(drawerState)
    }

    /**
     * Modal and bottom drawers share one handler through separate methods, while navigation
     * drawers and sheets each have their own handler.
     */
    override fun onModalDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onModalDrawerChange(drawerState)
    }

    override fun onBottomDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onBottomDrawerChange(drawerState)
    }

}
