/*
 * Routes each ComposeApi callback to the handler for that kind of UI element: scrolling, compound
 * buttons, text input, table reloads, drawers and bottom sheets. The handlers live as long as this
 * instance. InstrumentorComposeApi replaces the instance with a new one whenever the Compose
 * setting becomes true, so each switch starts with new handler instances. Measure requests are the
 * one case not handled here; they are forwarded to the older compose package's
 * InstrumentorComposeApi.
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
import com.dynatrace.android.internal.api.compose15.handler.CompoundButtonsHandler
import com.dynatrace.android.internal.api.compose15.handler.DrawerHandler
import com.dynatrace.android.internal.api.compose15.handler.InputTextHandler
import com.dynatrace.android.internal.api.compose15.handler.ScrollEventHandler
import com.dynatrace.android.internal.api.compose15.handler.TableReloadHandler
import com.dynatrace.android.internal.api.compose15.handler.BottomSheetHandler
import com.dynatrace.android.internal.api.compose15.handler.NavigationDrawerHandler
import com.dynatrace.android.internal.api.compose15.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose15.model.DTScrollModifier

internal class InstrumentorComposeApiImpl : ComposeApi {
    private val scrollEventHandler: ScrollEventHandler = ScrollEventHandler()
    /**
     * Shares scrollEventHandler's scrollStatusProvider, as tableReloadHandler does. Property
     * initializers run in declaration order, so scrollEventHandler must stay declared above both.
     */
    private val compoundButtonsHandler = CompoundButtonsHandler(scrollEventHandler.scrollStatusProvider)
    private val inputTextHandler = InputTextHandler()
    private val tableReloadHandler = TableReloadHandler(scrollEventHandler.scrollStatusProvider)
    private val drawerHandler = DrawerHandler()
    private val navigationDrawerHandler = NavigationDrawerHandler()
    private val bottomSheetHandler = BottomSheetHandler()


    /**
     * Only the scroll handler is told about layout changes.
     */
    override fun onLayoutChange(layoutInfo: LayoutInfo) {
        scrollEventHandler.onLayoutChange(layoutInfo)
    }

    /**
     * Attach goes to the input, compound and table handlers; the scroll handler follows layouts
     * through onLayoutChange instead.
     */
    override fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        inputTextHandler.onAttach(layoutInfo)
        compoundButtonsHandler.onAttach(layoutInfo)
        tableReloadHandler.onAttach(layoutInfo)
    }

    /**
     * Detach goes to the same three handlers as onAttach, plus scrollEventHandler, which is fed by
     * onLayoutChange rather than onAttach.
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
        focused: Boolean,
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

    override fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // Searches the node's modifiers for a DTScrollModifier. first throws when none matches,
        // and the catch turns that, or any exception from getModifierInfo, into null.
        val modifier = try {
            layoutInfo.getModifierInfo().first { it.modifier is DTScrollModifier }.modifier as DTScrollModifier
        } catch (e: Exception) {
            null
        }
        // Passes on only whether a DTScrollModifier was found. For example, modifiers [padding,
        // DTScrollModifier] give true and modifiers [padding] give false. The target is the
        // compose package's InstrumentorComposeApi, not this compose15 one.
        com.dynatrace.android.internal.api.compose.InstrumentorComposeApi.onRequestMeasure(layoutInfo, modifier != null)
    }

    override fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        tableReloadHandler.dispatchOnPositionedCallbacks(layoutInfo)
    }

    override fun onSheetStateChange(sheetState: SheetState) {
        bottomSheetHandler.onSheetStateChange(sheetState)
    }

    /**
     * The material3 DrawerState goes to navigationDrawerHandler, while the module's
     * ComposeDrawerState in onDrawerStateChange goes to drawerHandler.
     */
    override fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        navigationDrawerHandler.onDrawerStateChange(drawerState)
    }

    override fun onDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onDrawerChange(drawerState)
    }
}
