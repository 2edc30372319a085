/*
 * Builds a real ComponentActivity whose Compose screen has a scrolling list, a table list, a text
 * field, a checkbox, a switch, a radio button and a masked box. The agent modifiers and callback
 * wrappers are placed on these as the plugin places them. setUp swaps TrackingManager's static
 * trackingApi for a dynamic proxy that logs each method name with its arguments. It then attaches
 * the agent to the compose view and to every layout node, and clears the log, so each test sees
 * only calls made after setup. Several tests advance the main looper by fixed durations, because
 * some reports only arrive after the clock moves on.
 */
package com.dynatrace.android.internal.api.compose17

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.dynatrace.android.internal.api.compose.model.dynatraceSessionReplayMasked
import com.dynatrace.android.internal.api.compose17.callback.WrappingBasicTextFieldComposeCallback
import com.dynatrace.android.internal.api.compose17.callback.WrappingCheckbox_Function1_ComposeCallback
import com.dynatrace.android.internal.api.compose17.callback.WrappingSelectableComposeCallback
import com.dynatrace.android.internal.api.compose17.model.DTCompoundModifier
import com.dynatrace.android.internal.api.compose17.model.DTCompoundRadioModifier
import com.dynatrace.android.internal.api.compose17.model.DTInputTextModifier
import com.dynatrace.android.internal.api.compose17.model.DTScrollModifier
import com.dynatrace.android.internal.api.compose17.model.DTTableModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingApi
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import com.dynatrace.android.internal.api.compose.InstrumentorComposeApi as RootApi

/**
 * Calls the Compose entries as the rewritten Compose code does, with the LayoutInfos of a real
 * composition, and records what reaches the tracking layer.
 */
@RunWith(RobolectricTestRunner::class)
class ComposeJobsTest {

    /**
     * The proxy fills this with method name and arguments in call order. names() reads only the
     * names, and some tests read the first argument.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private lateinit var composeView: View
    /**
     * The list's LayoutInfo is later found by the type of this modifier.
     */
    private val scrollModifier = DTScrollModifier()
    private val listState = LazyListState()
    private val textModifier = Modifier.then(DTInputTextModifier())
    /**
     * Ids 1 and 2 keep the checkbox and switch modifiers apart, and the radio below uses 3.
     */
    private val checkboxModifier = Modifier.then(DTCompoundModifier(1, 100))
    private val switchModifier = Modifier.then(DTCompoundModifier(2, 100))
    /**
     * This state is read during composition, so setting it from the radio's wrapped callback
     * recomposes the screen.
     */
    private val radioSelected = mutableStateOf(false)
    /**
     * Each composition overwrites this, so it always holds the wrapper from the latest
     * composition.
     */
    private lateinit var radioClick: () -> Unit

    @Before
    fun setUp() {
        // Reflection passes null args for methods without parameters, hence orEmpty.
        val recorder = Proxy.newProxyInstance(TrackingApi::class.java.classLoader, arrayOf(TrackingApi::class.java)) { _, method, args ->
            calls += method.name to args.orEmpty().toList()
            null
        } as TrackingApi
        // Every report that TrackingManager forwards now reaches the recorder.
        TrackingManager::class.java.getDeclaredField("trackingApi").apply { isAccessible = true }.set(null, recorder)

        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        // Set before setup so that the theme is in place when the activity is created.
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar)
        val activity = controller.setup().get()
        activity.setContent {
            Column(Modifier.fillMaxSize()) {
                // A fixed 60dp height over 50 rows keeps the list scrollable, and listState lets
                // the scroll test move it.
                LazyColumn(Modifier.then(scrollModifier).fillMaxWidth().height(60.dp), listState) {
                    items(50) { Text("row $it") }
                }
                // A fresh DTTableModifier on each composition. Its node reports a recomposed table
                // on update once it has a layout.
                LazyColumn(Modifier.then(DTTableModifier()).height(40.dp)) { items(2) { Text("cell $it") } }
                BasicTextField(TextFieldValue(""), WrappingBasicTextFieldComposeCallback({}, textModifier), textModifier)
                Checkbox(false, WrappingCheckbox_Function1_ComposeCallback({}, checkboxModifier), checkboxModifier)
                Switch(false, WrappingCheckbox_Function1_ComposeCallback({}, switchModifier), switchModifier)
                // as rewritten by the plugin: a new radio modifier and wrapper on each composition
                val radioModifier = Modifier.then(DTCompoundRadioModifier(3, 100))
                radioClick = WrappingSelectableComposeCallback({ radioSelected.value = true }, radioModifier, radioSelected.value)
                RadioButton(radioSelected.value, radioClick, radioModifier)
                Box(Modifier.size(30.dp).dynatraceSessionReplayMasked())
            }
        }
        // Runs the first composition before the view tree is searched.
        idle()
        // A depth-first walk of the view tree, matching the view by simple class name.
        composeView = findComposeView(activity.window.decorView)!!
        // the hooks the plugin puts into AndroidComposeView.onAttachedToWindow and onAttach
        RootApi.onAttachedToWindow(composeView, root())
        // Forces another layout pass, run by the next idle, now that the agent is attached.
        composeView.requestLayout()
        idle()
        // Each node goes to both the root API and the compose17 API, like the two plugin hooks.
        // The calls this produces are then cleared.
        root().all().forEach { RootApi.onAttach(it, composeView); InstrumentorComposeApi.onAttach(it, composeView) }
        calls.clear()
    }

    @After
    fun tearDown() {
        RootApi.onDetachedFromWindow(composeView)
    }

    @Test
    fun displayIsTrackedOnceForANewFullScreenLayout() {
        // The root's single child is treated as the full-screen layout.
        val screen = root().children().single()
        InstrumentorComposeApi.onRequestMeasure(screen)
        InstrumentorComposeApi.onRequestMeasure(screen)
        // The second request for the same node adds nothing.
        assertEquals(listOf("trackComposeDisplay"), names())
    }

    @Test
    fun scrollInLazyColumnIsTrackedOnTheList() {
        val list = root().all().first { it.has<DTScrollModifier>() }
        InstrumentorComposeApi.onPostScroll(0L)
        // Scrolls to item 20 on the main scope, and the idle that follows completes it.
        MainScope().launch { listState.scrollToItem(20) }
        idle()
        // Layout changes of the visible rows drive the report. Advancing the clock by 400 ms
        // releases it.
        list.children().forEach { InstrumentorComposeApi.onLayoutChange(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf("trackScroll"), names())
        // The report names the list node by its semanticsId, not any row.
        assertEquals(list.semanticsId.toString(), (calls[0].second[0] as UIComposeView).metadata.viewId)
    }

    @Test
    fun keystrokeAndFocusOfATextField() {
        val callback = WrappingBasicTextFieldComposeCallback({}, textModifier)
        callback(TextFieldValue("a"))
        // Two value changes yield a single keystroke report, and its first argument is the latest
        // text, "ab".
        callback(TextFieldValue("ab"))
        // Null coordinates are accepted, and the focus report follows the keystroke.
        InstrumentorComposeApi.onTextFieldStateFocus(null, AnnotatedString("ab"), true)
        idle()
        assertEquals(listOf("trackInputKeystroke", "trackInputFocus"), names())
        assertEquals("ab", calls[0].second[0])
    }

    @Test
    fun checkboxSwitchAndRadioChangesAreTracked() {
        // Advances past the registration delay before any value changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // registration delay
        WrappingCheckbox_Function1_ComposeCallback({}, checkboxModifier)(true)
        WrappingCheckbox_Function1_ComposeCallback({}, switchModifier)(true)
        // Invokes the wrapper from the latest composition.
        radioClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("trackCompoundChange", "trackCompoundChange", "trackCompoundChange"), names())
        // The first argument of each of the three compound reports must be true.
        assertEquals(listOf(true, true, true), calls.map { it.second[0] })
    }

    @Test
    fun drawerOpenedAndClosed() {
        // A drawer built open, then one built closed. Each gives one report, in call order.
        InstrumentorComposeApi.onNavigationDrawerStateChangeV4(DrawerState(DrawerValue.Open))
        InstrumentorComposeApi.onNavigationDrawerStateChangeV4(DrawerState(DrawerValue.Closed))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(listOf("trackNavigationDrawerOpened", "trackNavigationDrawerClosed"), names())
    }

    @Test
    fun tableReloadIsTrackedForTheTable() {
        // No interaction here: the table report comes from setup alone, and arrives after the log
        // was cleared, once 900 ms pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(listOf("trackTableReload"), names())
    }

    @Test
    fun maskedNodeIsReportedAsMaskedArea() {
        // Only the box marked with dynatraceSessionReplayMasked counts. Its 30dp size must come
        // out as width 30.
        val areas = TrackingManager.configurationApi.composeMaskingAreasProvider.getMaskedAreas()
        assertEquals(1, areas.size)
        assertEquals(30, areas[0].rect.width())
    }

    private fun names() = calls.map { it.first }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * getRoot is called by reflection on the compose view.
     */
    private fun root() = composeView.javaClass.getMethod("getRoot").invoke(composeView) as LayoutInfo

    @Suppress("UNCHECKED_CAST")
    private fun LayoutInfo.children() = javaClass.getMethod("getChildren\$ui_release").invoke(this) as List<LayoutInfo>

    /**
     * Pre-order list of this node and all its descendants.
     */
    private fun LayoutInfo.all(): List<LayoutInfo> = listOf(this) + children().flatMap { it.all() }

    private inline fun <reified T> LayoutInfo.has() = getModifierInfo().any { it.modifier is T }

    private fun findComposeView(view: View): View? = if (view.javaClass.simpleName == "AndroidComposeView") view
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findComposeView(group.getChildAt(it)) } }
}
