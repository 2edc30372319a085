package com.dynatrace.android.internal.api.compose17

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue

import com.dynatrace.android.internal.api.compose17.handler.CompoundButtonsHandler
import com.dynatrace.android.internal.api.compose17.handler.DrawerHandler
import com.dynatrace.android.internal.api.compose17.handler.InputTextHandler
import com.dynatrace.android.internal.api.compose17.handler.ScrollEventHandler
import com.dynatrace.android.internal.api.compose17.handler.TableReloadHandler
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose17.model.DTScrollModifier

/**
 * Entry points called by instrumented Jetpack Compose code. Forwards layout, scroll, text field, compound button
 * and drawer events to the matching handlers.
 */
object InstrumentorComposeApi {

    private val scrollEventHandler = ScrollEventHandler()
    /**
     * Shares the scroll status provider owned by scrollEventHandler, so compound button and table
     * events see the same scrolling state. Initializers run in declaration order, so
     * scrollEventHandler must stay declared above.
     */
    private val compoundButtonsHandler = CompoundButtonsHandler(scrollEventHandler.scrollStatusProvider)
    private val inputTextHandler = InputTextHandler()
    private val tableReloadHandler = TableReloadHandler(scrollEventHandler.scrollStatusProvider)
    private val drawerHandler = DrawerHandler()

    /**
     * Gets called when a LayoutInfo reports its layout changes. NOTE: This is an internal API. It could be
     * modified without notice.
     */
    @JvmStatic
    public fun onLayoutChange(layoutInfo: LayoutInfo) {
        scrollEventHandler.onLayoutChange(layoutInfo)
    }

    /**
     * Gets called when a LayoutInfo is attached
     */
    @JvmStatic
    public fun onAttach(layoutInfo: LayoutInfo) {
        inputTextHandler.onAttach(layoutInfo)
        compoundButtonsHandler.onAttach(layoutInfo)
        tableReloadHandler.onAttach(layoutInfo)
    }

    /**
     * Gets called when a LayoutInfo is detached
     */
    @JvmStatic
    public fun onDetach(layoutInfo: LayoutInfo) {
        inputTextHandler.onDetach(layoutInfo)
        scrollEventHandler.onDetach(layoutInfo)
        compoundButtonsHandler.onDetach(layoutInfo)
        tableReloadHandler.onDetach(layoutInfo)
    }

    /**
     * Gets called after a scroll
     */
    @JvmStatic
    public fun onPostScroll() {
        scrollEventHandler.onPostScroll()
    }

    /**
     * Gets called when user update a TextField text
     */
    @JvmStatic
    public fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) {
        inputTextHandler.onTextFieldValueChange(input, modifier)
    }

    /**
     * Gets called when the focus of a text field changes
     */
    @JvmStatic
    public fun onTextFieldStateFocus(
            coordinates: LayoutCoordinates?,
            annotatedString: AnnotatedString?,
            focused: Boolean
    ) {
        inputTextHandler.onTextFieldStateFocus(coordinates, annotatedString, focused)
    }

    /**
     * Gets called when a compound component changes its value due to user input
     */
    @JvmStatic
    public fun onCompoundValueChange(modifier: Modifier) {
        compoundButtonsHandler.onCompoundValueChange(modifier)
    }

    /**
     * Gets called when the id of a compound component changes
     */
    @JvmStatic
    public fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        compoundButtonsHandler.onCompoundIdUpdate(previousId, newId)
    }

    /**
     * Gets called when a table is recomposed
     */
    @JvmStatic
    public fun onRecomposedTable(layoutInfo: LayoutInfo) {
        tableReloadHandler.onRecomposedTable(layoutInfo)
    }

    /**
     * Reports a measure request, together with whether the layout carries a DTScrollModifier and whether
     * scrolling is in progress
     */
    @JvmStatic
    public fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // The table handler is notified first. It runs even when the modifier lookup below fails.
        tableReloadHandler.onRequestMeasure(layoutInfo)

        var scrollModifierType: Modifier? = null
        // Any exception while reading modifierInfo is swallowed and leaves scrollModifierType
        // null. The measure is then reported as having no scroll modifier instead of failing the
        // instrumented layout.
        try {
            // Only the presence of a DTScrollModifier matters. The first match is enough, and
            // later ones are not inspected.
            val modifier: DTScrollModifier? = layoutInfo.modifierInfo.firstOrNull {
                it.modifier is DTScrollModifier
            }?.run { modifier as? DTScrollModifier }
            scrollModifierType = modifier
        } catch (ignored: Exception) {
        }
        // Forwards to the shared compose API with two flags: whether a scroll modifier was found,
        // and whether scrolling is in progress at this moment.
        com.dynatrace.android.internal.api.compose.InstrumentorComposeApi.onRequestMeasure(
                layoutInfo,
                scrollModifierType != null,
                scrollEventHandler.scrollStatusProvider.isScrolling()
        )
    }

    /**
     * Gets called from WrappingBottomDrawerComposeCallback or WrappingModalDrawerComposeCallback and handled by DrawerHandler
     */
    internal fun onDrawerStateChange(drawerState: ComposeDrawerState) {
        // Internal: this is reached only from the wrapping drawer callbacks, never from
        // instrumented code directly.
        drawerHandler.onDrawerChange(drawerState)
    }
}
