/*
 * Holds one ComposeApi and swaps it whenever the compose-enabled flag changes. The object's
 * initializer subscribes to that observable, then picks the starting implementation from the
 * current tracking configuration. The @JvmStatic methods give rewritten bytecode plain static
 * entry points. The drawer methods are internal and not static. Every call reads composeApi when
 * it runs, so a flag change takes effect from the next call on.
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
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.compose.ValueChangeListener

/**
 * Static entry point for instrumented Compose calls. Each method forwards to the current
 * implementation: the handlers while Compose tracking is enabled, a no-op otherwise.
 */
object InstrumentorComposeApi {

    /**
     * The init block sets this before any forwarding method can run; it holds the handlers and
     * their state.
     */
    private lateinit var composeApi: ComposeApi

    // Must stay above the init block, which subscribes it.
    private val composeEnabledListener = object : ValueChangeListener<Boolean> {
        // Runs each time the observable publishes a value, and rebuilds the implementation for it.
        override fun onValueChanged(newValue: Boolean) {
            setComposeApi(newValue)
        }
    }

    init {
        val configurationApi = TrackingManager.configurationApi
        // The listener must already be initialized here, which its declaration order ensures. A
        // null listener would otherwise be subscribed.
        configurationApi.composeEnabledObservable.subscribe(composeEnabledListener)
        // Until this line composeApi is unset, and any forwarding would throw
        // UninitializedPropertyAccessException.
        setComposeApi(configurationApi.trackingConfiguration.isComposeEnabled)
    }

    @JvmStatic
    fun onLayoutChange(layoutInfo: LayoutInfo) {
        composeApi.onLayoutChange(layoutInfo)
    }

    @JvmStatic
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) {
        composeApi.onAttach(layoutInfo, androidComposeView)
    }

    @JvmStatic
    fun onDetach(layoutInfo: LayoutInfo) {
        composeApi.onDetach(layoutInfo)
    }

    @JvmStatic
    fun onPostScroll(available: Long) {
        composeApi.onPostScroll(available)
    }

    @JvmStatic
    fun onPostFling() {
        composeApi.onPostFling()
    }

    @JvmStatic
    fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) {
        composeApi.onTextFieldValueChange(input, modifier)
    }

    @JvmStatic
    fun onTextFieldStateFocus(coordinates: LayoutCoordinates?, annotatedString: AnnotatedString?, focused: Boolean) {
        composeApi.onTextFieldStateFocus(coordinates, annotatedString, focused)
    }

    @JvmStatic
    fun onCompoundValueChange(modifier: Modifier) {
        composeApi.onCompoundValueChange(modifier)
    }

    /**
     * Both ids are passed on unchanged, and only the compound-button handler receives them.
     */
    @JvmStatic
    fun onCompoundIdUpdate(previousId: Long, newId: Long) {
        composeApi.onCompoundIdUpdate(previousId, newId)
    }

    @JvmStatic
    fun onRecomposedTable(layoutInfo: LayoutInfo) {
        composeApi.onRecomposedTable(layoutInfo)
    }

    @JvmStatic
    fun onRequestMeasure(layoutInfo: LayoutInfo) {
        // When enabled, the implementation reports whether this node carries a scroll modifier.
        // The dummy does nothing.
        composeApi.onRequestMeasure(layoutInfo)
    }

    @JvmStatic
    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        composeApi.dispatchOnPositionedCallbacks(layoutInfo)
    }

    @JvmStatic
    fun onSheetStateChange(sheetState: SheetState) {
        composeApi.onSheetStateChange(sheetState)
    }

    internal fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        composeApi.onNavigationDrawerStateChange(drawerState)
    }

    /**
     * Takes the module's own ComposeDrawerState, so callers convert a material drawer state first.
     */
    internal fun onModalDrawerStateChange(drawerState: ComposeDrawerState) {
        composeApi.onModalDrawerStateChange(drawerState)
    }

    internal fun onBottomDrawerStateChange(drawerState: ComposeDrawerState) {
        composeApi.onBottomDrawerStateChange(drawerState)
    }

    // Each switch builds a new implementation, so the previous one's handler state is dropped.
    private fun setComposeApi(composeEnabled: Boolean) {
        // The flag is not compared with the current one, so even a repeated value builds a new
        // instance.
        composeApi = if (composeEnabled) InstrumentorComposeApiImpl() else InstrumentorComposeApiDummy()
    }
}
