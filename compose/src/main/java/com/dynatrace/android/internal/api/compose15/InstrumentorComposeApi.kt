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
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.compose.ValueChangeListener

// Delegates every callback to the real or the no-op implementation, depending on the Compose setting
object InstrumentorComposeApi {
    /**
     * The init block sets this before any of the forwarding methods below can run, because using
     * this object first runs its initialization.
     */
    private lateinit var composeApi: ComposeApi
    @JvmStatic
    fun onLayoutChange(layoutInfo: LayoutInfo) = composeApi.onLayoutChange(layoutInfo)

    @JvmStatic
    fun onAttach(layoutInfo: LayoutInfo, androidComposeView: View) = composeApi.onAttach(layoutInfo, androidComposeView)

    @JvmStatic
    fun onDetach(layoutInfo: LayoutInfo) = composeApi.onDetach(layoutInfo)

    /**
     * This must stay above the init block. Properties and init blocks run in source order, so
     * moving it below would subscribe a null listener.
     */
    private val composeEnabledListener = object : ValueChangeListener<Boolean> {
        override fun onValueChanged(newValue: Boolean) {
            setComposeApi(newValue)
        }
    }

    /**
     * Subscribing before reading the current setting means that a change made after the read is
     * still delivered and replaces the implementation.
     */
    init {
        val configurationApi = TrackingManager.configurationApi
        configurationApi.composeEnabledObservable.subscribe(composeEnabledListener)
        setComposeApi(configurationApi.trackingConfiguration.isComposeEnabled)
    }

    /**
     * onPostScroll is called when the scrolling action is released
     * like when the user raises his finger from the screen
     *
     * @param available the available scroll, passed on to the scroll handler
     */
    @JvmStatic
    fun onPostScroll(available: Long) = composeApi.onPostScroll(available)

    /**
     * Called when a fling ends, in addition to onPostScroll.
     */
    @JvmStatic
    fun onPostFling() = composeApi.onPostFling()

    @JvmStatic
    fun onTextFieldValueChange(input: TextFieldValue, modifier: Modifier) = composeApi.onTextFieldValueChange(input, modifier)

    @JvmStatic
    fun onTextFieldStateFocus(
        coordinates: LayoutCoordinates?,
        annotatedString: AnnotatedString?,
        focused: Boolean,
    )  = composeApi.onTextFieldStateFocus(coordinates, annotatedString, focused)

    /**
     * Called when the value of a compound composable changes.
     *
     * @param modifier the modifier that has changed
     */
    @JvmStatic
    fun onCompoundValueChange(modifier: Modifier) = composeApi.onCompoundValueChange(modifier)

    /**
     * This method is invoked when the id of a compound modifier's owner layoutInfo changes.
     *
     * @param previousId id of the modifier's owner layoutInfo before the update.
     * @param newId id of the modifier's owner layoutInfo after the update.
     */
    @JvmStatic
    fun onCompoundIdUpdate(previousId: Long, newId: Long) = composeApi.onCompoundIdUpdate(previousId, newId)

    /**
     * This method is invoked when a table top row or an horizontal scroll bar is re-allocated in the LayoutCoordinates.
     *
     * @param layoutInfo the LayoutInfo of the top row or of the horizontal scroller
     */
    @JvmStatic
    fun onRecomposedTable(layoutInfo: LayoutInfo) = composeApi.onRecomposedTable(layoutInfo)

    /**
     * This method is invoked when a measure of the layoutInfo is requested.
     *
     * @param layoutInfo the LayoutInfo to be measured
     */
    @JvmStatic
    fun onRequestMeasure(layoutInfo: LayoutInfo) = composeApi.onRequestMeasure(layoutInfo)

    /**
     * This method is invoked when the onPositioned callbacks of the layoutInfo are dispatched.
     *
     * @param layoutInfo the LayoutInfo whose callbacks are dispatched
     */
    @JvmStatic
    fun dispatchOnPositionedCallbacks(layoutInfo: LayoutInfo) = composeApi.dispatchOnPositionedCallbacks(layoutInfo)

    @JvmStatic
    fun onSheetStateChange(sheetState: SheetState) = composeApi.onSheetStateChange(sheetState)

    @JvmStatic
    fun onNavigationDrawerStateChange(drawerState: DrawerState) = composeApi.onNavigationDrawerStateChange(drawerState)

    internal fun onDrawerStateChange(drawerState: ComposeDrawerState) = composeApi.onDrawerStateChange(drawerState)

    /**
     * Each switch builds a new implementation, so any handler state held by the previous one is
     * dropped rather than carried over.
     */
    private fun setComposeApi(composeEnabled: Boolean) {
        composeApi = if(composeEnabled) InstrumentorComposeApiImpl() else InstrumentorComposeApiDummy()
    }
}
