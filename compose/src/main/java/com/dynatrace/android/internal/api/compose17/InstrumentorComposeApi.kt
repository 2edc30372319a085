/*
 * Provides static entry points for instrumented Compose code, each forwarding to whichever
 * ComposeApi is current. On first access the object subscribes to TrackingManager's
 * compose-enabled setting and installs the real or the no-op implementation. Later flag changes
 * replace it, so each call reaches the implementation active at that moment. Some entry points
 * adapt arguments first: a null Modifier drops a focus event, material drawer states become
 * ComposeDrawerState, and child lists shrink to semantics ids.
 */
package com.dynatrace.android.internal.api.compose17

import android.view.View
import androidx.compose.material.BottomDrawerState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import com.dynatrace.android.internal.api.compose17.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose17.model.material.toComposeDrawerState
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.compose.ValueChangeListener

/**
 * This class Will be called from the Compose Code.
 * These methods will be called statically before they are passed to the [ComposeApi] singleton
 */
internal object InstrumentorComposeApi {

    /**
     * Runs setComposeApi on each published flag change, replacing the implementation with a fresh
     * instance, so nothing held by the old instance carries over.
     */
    private val composeEnabledListener = object : ValueChangeListener<Boolean> {
        override fun onValueChanged(newValue: Boolean) {
            setComposeApi(newValue)
        }
    }

    /**
     * Assigned in init, which runs on first access to the object, so the forwarding methods read
     * it without an initialization check.
     */
    private lateinit var composeApi: ComposeApi

    init {
        // Subscribing before reading the current flag means a change published after the read is
        // still seen, and the explicit call sets composeApi even if subscribing does not emit.
        TrackingManager.configurationApi.run {
            // keep an eye on compose changes
            composeEnabledObservable.subscribe(composeEnabledListener)
            // ensure proper state of compose api
            setComposeApi(trackingConfiguration.isComposeEnabled)
        }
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
    fun onTextFieldValueChange(input: String, modifier: Modifier) {
        composeApi.onTextFieldValueChange(input, modifier)
    }

    @JvmStatic
    fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean,
    ) {
        composeApi.onTextFieldStateFocus(coordinates, annotatedString, focused)
    }

    /**
     * The argument order differs from ComposeApi's overload, and a null modifier ends the call
     * because the interface needs a non-null one.
     */
    @JvmStatic
    fun onTextFieldStateFocus(charSequence: CharSequence?, modifier: Modifier?, focused: Boolean) {
        modifier ?: return
        composeApi.onTextFieldStateFocus(modifier, charSequence, focused)
    }

    @JvmStatic
    fun onCompoundValueChange(modifier: Modifier) {
        composeApi.onCompoundValueChange(modifier)
    }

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
        composeApi.onRequestMeasure(layoutInfo)
    }

    @JvmStatic
    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) {
        composeApi.dispatchOnPositionedCallbacks(layoutInfo)
    }

    @JvmStatic
    fun onNodePositioned(layoutInfo: LayoutInfo, childrenNodeIds: List<Int>) {
        composeApi.onNodePositioned(layoutInfo, childrenNodeIds)
    }

    /**
     * Keeps only LayoutInfo elements, in order: for [a, null, "x", b] with a and b as LayoutInfo,
     * the result is [a.semanticsId, b.semanticsId]. It does not use composeApi.
     */
    @JvmStatic
    fun toSemanticsIdList(children: List<Any?>): List<Int> =
        children.mapNotNull { child -> (child as? LayoutInfo)?.semanticsId }

    @JvmStatic
    @Suppress("unused")
    internal fun onNavigationDrawerStateChange(drawerState: DrawerState) {
        composeApi.onNavigationDrawerStateChange(drawerState)
    }

    @JvmStatic
    @Suppress("unused")
    fun onNavigationDrawerStateChangeV4(drawerState: DrawerState) {
        composeApi.onNavigationDrawerStateChangeV4(drawerState)
    }

    @JvmStatic
    @Suppress("unused")
    internal fun onSheetStateChange(sheetState: SheetState) {
        composeApi.onSheetStateChange(sheetState)
    }

    /**
     * If the conversion yields null the event is dropped; otherwise it goes to the
     * ComposeDrawerState overload below.
     */
    @JvmStatic
    @Suppress("unused")
    fun onDrawerStateChange(drawerState: androidx.compose.material.DrawerState) {
        drawerState.toComposeDrawerState()?.let {
            onDrawerStateChange(it)
        }
    }

    @JvmStatic
    @Suppress("unused")
    fun onDrawerStateChange(drawerState: BottomDrawerState) {
        drawerState.toComposeDrawerState()?.let {
            onDrawerStateChange(it)
        }
    }

    @JvmStatic
    @Suppress("unused")
    internal fun onDrawerStateChange(drawerState: ComposeDrawerState) {
        composeApi.onDrawerStateChange(drawerState)
    }

    /**
     * Creates a new instance on every call, even when the flag value has not changed.
     */
    private fun setComposeApi(composeEnabled: Boolean) {
        composeApi = when {
            composeEnabled -> InstrumentorComposeApiImpl()
            else -> InstrumentorComposeApiDummy()
        }
    }
}
