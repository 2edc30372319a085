package com.dynatrace.android.internal.api.compose14

import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

import com.dynatrace.android.internal.api.compose14.handler.BottomSheetHandler
import com.dynatrace.android.internal.api.compose14.handler.CompoundButtonsHandler
import com.dynatrace.android.internal.api.compose14.handler.DrawerHandler
import com.dynatrace.android.internal.api.compose14.handler.InputTextHandler
import com.dynatrace.android.internal.api.compose14.handler.NavigationDrawerHandler
import com.dynatrace.android.internal.api.compose14.handler.ScrollEventHandler
import com.dynatrace.android.internal.api.compose14.handler.TableReloadHandler
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.DTScrollModifier

/**
 * Static entry point for instrumented Compose calls. Each method forwards to handlers that keep
 * their state across calls.
 */
object InstrumentorComposeApi {

    private val scrollEventHandler = ScrollEventHandler()
    /**
     * Must stay below scrollEventHandler, because initializers run in declaration order. The
     * compound and table handlers share its scroll status provider.
     */
    private val compoundButtonsHandler = CompoundButtonsHandler(scrollEventHandler.scrollStatusProvider)
    private val inputTextHandler = InputTextHandler()
    private val tableReloadHandler = TableReloadHandler(scrollEventHandler.scrollStatusProvider)
    private val drawerHandler = DrawerHandler()
    private val navigationDrawerHandler = NavigationDrawerHandler()
    private val bottomSheetHandler = BottomSheetHandler()


    @JvmStatic
    fun onLayoutChange(layoutInfo: LayoutInfo) {
        scrollEventHandler.onLayoutChange(layoutInfo)
    }

    @JvmStatic
    fun onAttach(layoutInfo: LayoutInfo) {
        // The scroll handler is not attached here. It learns of layouts through onLayoutChange and
        // is only cleared in onDetach.
        inputTextHandler.onAttach(layoutInfo)
        compoundButtonsHandler.onAttach(layoutInfo)
        tableReloadHandler.onAttach(layoutInfo)
    }

    @JvmStatic
    fun onDetach(layoutInfo: LayoutInfo) {
        inputTextHandler.onDetach(layoutInfo)
        scrollEventHandler.onDetach(layoutInfo)
        compoundButtonsHandler.onDetach(layoutInfo)
        tableReloadHandler.onDetach(layoutInfo)
    }

    @JvmStatic
    fun onPostScroll() {
        scrollEventHandler.onPostScroll()
    }

    @JvmStatic
    fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) {
        inputTextHandler.onTextFieldValueChange(input, modifier)
    }

    @JvmStatic
    fun onTextFieldStateFocus(coordinates: LayoutCoordinates?, annotatedString: AnnotatedString?, focused: Boolean) {
        inputTextHandler.onTextFieldStateFocus(coordinates, annotatedString, focused)
    }

    @JvmStatic
    fun onCompoundValueChange(modifier: Modifier) {
        compoundButtonsHandler.onCompoundValueChange(modifier)
    }

    @JvmStatic
    fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        compoundButtonsHandler.onCompoundIdUpdate(previousId, newId)
    }

    @JvmStatic
    fun onRecomposedTable(layoutInfo: LayoutInfo) {
        tableReloadHandler.onRecomposedTable(layoutInfo)
    }

    @JvmStatic
    fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // True only if some modifier is a DTScrollModifier. When none matches, the non-null cast
        // on null throws and the catch turns it into false, as does any failure reading
        // modifierInfo.
        val hasScrollModifier = try {
            layoutInfo.modifierInfo
                .firstOrNull { it.modifier is DTScrollModifier }
                ?.modifier as DTScrollModifier
        } catch (e: Exception) {
            null
        }?.let{true} ?: false
        // Forwards to the shared compose entry point together with whether a scroll is in progress
        // right now.
        com.dynatrace.android.internal.api.compose.InstrumentorComposeApi.onRequestMeasure(layoutInfo, hasScrollModifier, scrollEventHandler.scrollStatusProvider.isScrolling())
    }

    @JvmStatic
    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        tableReloadHandler.dispatchOnPositionedCallbacks(layoutInfo)
    }

    @JvmStatic
    fun onSheetStateChange(sheetState: SheetState) {
        bottomSheetHandler.onSheetStateChange(sheetState)
    }

    internal fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        navigationDrawerHandler.onDrawerChange(drawerState)
    }

    internal fun onModalDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onModalDrawerChange(drawerState)
    }

    internal fun onBottomDrawerStateChange(drawerState: ComposeDrawerState) {
        drawerHandler.onBottomDrawerChange(drawerState)
    }

}
