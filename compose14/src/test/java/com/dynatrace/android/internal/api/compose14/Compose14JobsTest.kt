/*
 * Drives a Robolectric activity whose Compose content holds a 60 dp lazy column carrying
 * DTScrollModifier and a material3 checkbox carrying DTCompoundModifier, then calls the
 * instrumentation entry points by hand and asserts which TrackingApi methods were reached. setUp
 * swaps a recording proxy into TrackingManager, lays the content out, attaches every layout node
 * through both the root API and the Compose 1.4 API, waits past the compound registration delay
 * and clears the recorded calls, so each test sees only the calls its own steps cause. The tests
 * advance the main looper by fixed durations so that delayed work has run before asserting.
 */
package com.dynatrace.android.internal.api.compose14

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Checkbox
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.dynatrace.android.internal.api.compose14.callback.WrappingCheckbox_Function1_ComposeCallback
import com.dynatrace.android.internal.api.compose14.model.ComposeDrawerState
import com.dynatrace.android.internal.api.compose14.model.DTCompoundModifier
import com.dynatrace.android.internal.api.compose14.model.DTScrollModifier
import com.dynatrace.android.sessionreplay.tracking.TrackingApi
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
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
 * Runs a Compose 1.4.3 composition and calls the entries as the code rewritten for Compose 1.4 does,
 * recording what reaches the tracking layer.
 */
@RunWith(RobolectricTestRunner::class)
class Compose14JobsTest {

    /**
     * Each entry is a TrackingApi method name with its arguments, in call order; the tests compare
     * only the names and the first arguments.
     */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private lateinit var androidComposeView: View
    /**
     * Created outside the composition so the scroll test can move the list itself through
     * scrollToItem.
     */
    private val listState = LazyListState()
    /**
     * The same instance goes to the checkbox and to the wrapping callback, in setUp and in
     * checkboxChangeIsTracked, so both refer to the node that create() stores on it.
     */
    private val checkboxModifier = Modifier.then(DTCompoundModifier(1, 100))

    @Before
    fun setUp() {
        // A dynamic proxy that records the name and arguments of each call and returns null;
        // orEmpty is needed because a proxy receives null args for a method without parameters.
        val recorder = Proxy.newProxyInstance(TrackingApi::class.java.classLoader, arrayOf(TrackingApi::class.java)) { _, method, args ->
            calls += method.name to args.orEmpty().toList()
            null
        } as TrackingApi
        // The field is static (set on null), so tracking that goes through it now reaches the
        // recorder instead.
        TrackingManager::class.java.getDeclaredField("trackingApi").apply { isAccessible = true }.set(null, recorder)

        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        // Applied before setup() drives the lifecycle, so the activity is created with a Material
        // theme.
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar)
        val activity = controller.setup().get()
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                Column(Modifier.fillMaxSize()) {
                    // With 50 rows in 60 dp the list cannot show all rows at once, so scrolling to
                    // item 20 really moves it.
                    LazyColumn(Modifier.then(DTScrollModifier()).height(60.dp), listState) {
                        items(50) { BasicText("row $it") }
                    }
                    // The onCheckedChange lambda is wrapped as the rewritten code would wrap it,
                    // with the same modifier instance as the checkbox.
                    Checkbox(false, WrappingCheckbox_Function1_ComposeCallback({}, checkboxModifier), checkboxModifier)
                }
            }
        })
        // Composition and first layout must finish before the AndroidComposeView exists in the
        // view tree and can be found.
        idle()
        androidComposeView = findComposeView(activity.window.decorView)!!
        RootApi.onAttachedToWindow(androidComposeView, root())
        // After onAttachedToWindow, a new layout pass is requested and run so the attached root
        // sees its nodes laid out.
        androidComposeView.requestLayout()
        idle()
        // Walks the whole tree via all(), attaching each node through the generic API first and
        // then through the Compose 1.4 API.
        root().all().forEach { RootApi.onAttach(it, androidComposeView); InstrumentorComposeApi.onAttach(it, androidComposeView) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // compound registration delay
        calls.clear()
    }

    @After
    fun tearDown() {
        RootApi.onDetachedFromWindow(androidComposeView)
    }

    @Test
    fun scrollInLazyColumnIsTrackedOnTheList() {
        // The lazy column's node is the one whose modifier infos include the DTScrollModifier.
        val list = root().all().first { node -> node.getModifierInfo().any { it.modifier is DTScrollModifier } }
        InstrumentorComposeApi.onPostScroll(0L)
        // scrollToItem suspends, so it runs in a main-thread coroutine that the following idle()
        // completes.
        MainScope().launch { listState.scrollToItem(20) }
        idle()
        // Reports a layout change for each row of the list, as a layout pass would.
        list.children().forEach { InstrumentorComposeApi.onLayoutChange(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf("trackScroll"), calls.map { it.first })
        // The scroll is attributed to the list node, not a row: the view id of the first argument
        // is the list's semantics id.
        assertEquals(list.semanticsId.toString(), (calls[0].second[0] as UIComposeView).metadata.viewId)
    }

    @Test
    fun checkboxChangeIsTracked() {
        // Calling the wrapped callback with true stands for the user checking the box; exactly one
        // trackCompoundChange with true as first argument is expected.
        WrappingCheckbox_Function1_ComposeCallback({}, checkboxModifier)(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("trackCompoundChange" to true), calls.map { it.first to it.second[0] })
    }

    @Test
    fun bottomDrawerOpeningAndClosingAreTrackedAsSuch() {
        // The assertion expects no call for the first CLOSED and one call for each change after
        // it: opened, then closed.
        listOf(ComposeDrawerState.CLOSED, ComposeDrawerState.OPEN, ComposeDrawerState.CLOSED).forEach {
            InstrumentorComposeApi.onBottomDrawerStateChange(it)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        assertEquals(listOf("trackNavigationDrawerOpened", "trackNavigationDrawerClosed"), calls.map { it.first })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The root is fetched by reflection on the runtime class of the found view.
     */
    private fun root() = androidComposeView.javaClass.getMethod("getRoot").invoke(androidComposeView) as LayoutInfo

    @Suppress("UNCHECKED_CAST")
    private fun LayoutInfo.children() = javaClass.getMethod("getChildren\$ui_release").invoke(this) as List<LayoutInfo>

    /**
     * Pre-order list: the node itself, then each child's subtree in order.
     */
    private fun LayoutInfo.all(): List<LayoutInfo> = listOf(this) + children().flatMap { it.all() }

    /**
     * Depth-first search for the first view whose class simple name is AndroidComposeView; null
     * when none is found.
     */
    private fun findComposeView(view: View): View? = if (view.javaClass.simpleName == "AndroidComposeView") view
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findComposeView(group.getChildAt(it)) } }
}
