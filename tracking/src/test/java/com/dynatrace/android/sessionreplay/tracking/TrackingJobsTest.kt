/*
 * Runs the tracking layer end to end under Robolectric with native graphics. setUp resets the
 * TrackingManager singleton, initialises it on the test Application, subscribes a proxy observer
 * and launches TestActivity. The proxy observer appends each callback's method name and arguments
 * to events. Each test then acts on views or calls the tracking and interception APIs, advances
 * the clock with settle, and counts the recorded events by name. Some tests also inspect arguments
 * or screenshot pixels. The order in setUp matters: the reset comes before init, and subscribing
 * comes before the activity is built, so the resume's display event is recorded.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Insets
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.internal.api.popup.callback.PopupCallback
import com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerFlavor
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.interceptors.InterceptorFactory
import com.dynatrace.android.sessionreplay.tracking.model.ResolutionMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.TrackingObserver
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Each job of the tracking layer on a real Activity: the observer records every callback by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingJobsTest {

    /**
     * One recorded observer call: name is the TrackingObserver method name, and args are its
     * arguments in call order, empty when the method takes none. bitmapOf relies on the screenshot
     * being the last argument.
     */
    class Event(val name: String, val args: List<Any?>)

    /**
     * Filled only by the proxy observer built in setUp and read through events(name) and
     * assertCount. crossPlatformFlavorDropsDisplaysButKeepsInput clears it so only the second
     * activity's events count.
     */
    private val events = mutableListOf<Event>()
    /**
     * Assigned in setUp by Robolectric's setup(), which takes the activity through create, start
     * and resume, so its views are attached before any test runs.
     */
    private lateinit var activity: TestActivity

    /**
     * One vertical layout with a fixed set of children that the tests aim at: a plain and a
     * password EditText, a tagged and an untagged red TextView of 80 by 40, a TextInputLayout
     * holding a password field, a tall ScrollView and a RecyclerView without an adapter.
     */
    class TestActivity : Activity() {
        lateinit var root: LinearLayout
        lateinit var edit: EditText
        lateinit var password: EditText
        lateinit var masked: TextView
        lateinit var plain: TextView
        lateinit var scroll: ScrollView
        lateinit var recycler: RecyclerView
        lateinit var secret: TextInputLayout
        /**
         * Null means the root reports the platform's insets. rotationKeyboardAndDrawer sets a
         * visible IME inset here so the root reports a keyboard.
         */
        var insets: WindowInsets? = null

        // Robolectric gives activities the application's base context, which has no display.
        override fun getDisplay() = windowManager.defaultDisplay

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Only getRootWindowInsets is overridden; every other behaviour is a plain
            // LinearLayout.
            root = object : LinearLayout(this) {
                override fun getRootWindowInsets() = insets ?: super.getRootWindowInsets()
            }.apply { orientation = LinearLayout.VERTICAL }
            edit = EditText(this)
            // The password variation makes typingInEditTextAndPasswordField expect this field's
            // ended value as value=***, while the plain EditText keeps value=abc.
            password = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
            // Both TextViews are red, and only this one carries the masking tag.
            // resumedActivityGivesDisplayWithMaskedScreenshot therefore expects black at its
            // centre and red at the plain one's.
            masked = TextView(this).apply { setBackgroundColor(Color.RED); tag = "data-dtrum-mask" }
            plain = TextView(this).apply { setBackgroundColor(Color.RED) }
            // The 3000 px child is far taller than the 80 px viewport given at its addView, so
            // scrollTo(0, 500) really moves the content.
            scroll = ScrollView(this).apply { addView(View(context).apply { minimumHeight = 3000 }) }
            // The adapter is attached later by scrollAndReloadInScrollRecyclerAndListViews, which
            // then reports the first load itself.
            recycler = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context) }
            root.addView(edit)
            root.addView(password)
            root.addView(masked, ViewGroup.LayoutParams(80, 40))
            root.addView(plain, ViewGroup.LayoutParams(80, 40))
            // TextInputLayout requires a Material theme, so it is built on a themed wrapper around
            // the activity. rotationKeyboardAndDrawer uses this wrapped context as the drawer
            // case.
            val material = ContextThemeWrapper(this, com.google.android.material.R.style.Theme_MaterialComponents_Light)
            secret = TextInputLayout(material).apply {
                // The 10 px top padding inside a 50 px tall layout means a point 5 px below its
                // top lies in padding, not in the EditText. The pixel check at +5 depends on that.
                setPadding(0, 10, 0, 0)
                setBackgroundColor(Color.RED)
                addView(EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
            }
            root.addView(secret, ViewGroup.LayoutParams(200, 50))
            root.addView(scroll, ViewGroup.LayoutParams(200, 80))
            root.addView(recycler, ViewGroup.LayoutParams(200, 80))
            setContentView(root)
        }
    }

    /**
     * count is mutable so the scroll test can grow it from 30 to 40 and call notifyDataSetChanged.
     * Each row is 40 px, so 30 rows give 1200 px of content against an 80 px viewport, which
     * leaves room for smoothScrollBy.
     */
    class Items(var count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { height = 40; text = "item" }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = count
    }

    /**
     * A platform Fragment that calls the interception API from its view and animator hooks, as
     * fragmentShown expects one onFragmentShown from adding it.
     */
    class TestFragment : Fragment() {
        override fun onCreateView(inflater: android.view.LayoutInflater, container: ViewGroup?, state: Bundle?) =
            TextView(activity).apply { text = "fragment" }

        // The two hooks the plugin puts into a fragment.
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            TrackingManager.interceptionApi.instrumentFragmentView(this, view)
        }

        /**
         * Whatever the interception API returns is used as the fragment's animator.
         */
        override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int) =
            TrackingManager.interceptionApi.instrumentFragmentAnimator(this, transit, enter, nextAnim, activity)
    }

    /**
     * Runs before every test on a fresh test instance, so events starts empty each time.
     */
    @Before
    fun setUp() {
        // The manager is a process singleton; each test starts it afresh on its own Application.
        TrackingManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(TrackingManager, false)
        TrackingInjection::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        TrackingManager.init(RuntimeEnvironment.getApplication(), ReplayEventTriggerFlavor.PLAIN)
        // The handler records every call and returns null, so observer methods are treated as
        // returning nothing. A call without arguments gives a null args array, which is stored as
        // an empty list.
        val observer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TrackingObserver::class.java)) { _, method, args ->
            events += Event(method.name, args?.toList() ?: emptyList())
            null
        } as TrackingObserver
        TrackingManager.subscribe(observer)
        activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        // 3000 ms lets the launch's display event and first-focus events arrive before a test
        // starts counting.
        settle(3000)
    }

    /** Runs the main looper for [ms] of clock time, letting the trackers' timer threads post too. */
    private fun settle(ms: Long) {
        // For example, settle(500) runs 10 rounds. Each round sleeps 25 ms of real time, giving
        // other threads time to post, then advances the paused main looper by 50 ms, so the looper
        // clock moves 500 ms in all.
        repeat((ms / 50).toInt()) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun events(name: String) = events.filter { it.name == name }

    /**
     * The failure message lists every recorded name in order, so a wrong count shows what did
     * arrive.
     */
    private fun assertCount(count: Int, name: String) = assertEquals(events.map { it.name }.toString(), count, events(name).size)

    /**
     * The cast allows a null screenshot, so a caller must check before reading pixels, as the
     * display test does with !!.
     */
    private fun bitmapOf(event: Event) = event.args.last() as Bitmap?

    @Test
    fun resumedActivityGivesDisplayWithMaskedScreenshot() {
        // single() fails if the resume produced no display event or more than one.
        val display = events("onDisplay").single()
        val bitmap = bitmapOf(display)!!
        // The bitmap starts at the decor view's corner, so screen positions are shifted by this
        // origin. For an 80 by 40 view, centre() reads the pixel 40 right and 20 below the view's
        // corner.
        val origin = IntArray(2).also { activity.window.decorView.getLocationOnScreen(it) }
        fun centre(v: View): Int {
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            return bitmap.getPixel(at[0] - origin[0] + v.width / 2, at[1] - origin[1] + v.height / 2)
        }
        assertEquals(Color.RED, centre(activity.plain))
        assertEquals(Color.BLACK, centre(activity.masked))
        // A TextInputLayout holding a password field is masked whole, its padding too.
        val at = IntArray(2).also { activity.secret.getLocationOnScreen(it) }
        // +100 is the middle of the 200 px width, and +5 falls inside the 10 px top padding, so
        // only a mask covering the padding makes this pixel black.
        assertEquals(Color.BLACK, bitmap.getPixel(at[0] - origin[0] + 100, at[1] - origin[1] + 5))
    }

    @Test
    fun tapSwipeBackAndHome() {
        // Every event shares this down time, so each pair of presses reads as one touch sequence.
        val t = SystemClock.uptimeMillis()
        // A move carries the previous position as history, as the touch screen reports it.
        fun send(action: Int, x: Float, y: Float, fromX: Float = x) = TrackingManager.trackingApi.trackWindowEvent(
            MotionEvent.obtain(t, t + 10, action, fromX, y, 0).apply { if (fromX != x) addBatch(t + 20, x, y, 1f, 1f, 0) }
        )
        // The first sequence moves 2 px and 1 px and is counted as the single onTouch. The second
        // goes from 10 to 250 along x with two moves and is counted as the single onGesture.
        send(MotionEvent.ACTION_DOWN, 10f, 10f)
        send(MotionEvent.ACTION_UP, 12f, 11f)
        send(MotionEvent.ACTION_DOWN, 10f, 10f)
        send(MotionEvent.ACTION_MOVE, 100f, 10f, 10f)
        send(MotionEvent.ACTION_MOVE, 200f, 10f, 100f)
        send(MotionEvent.ACTION_UP, 250f, 10f)
        assertCount(1, "onTouch")
        assertCount(1, "onGesture")

        // Only the ACTION_UP of the back key is sent. The homekey broadcast below is counted as
        // one onHomeNavigation.
        TrackingManager.trackingApi.trackKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        settle(100)
        assertCount(1, "onBackNavigation")
        assertCount(1, "onHomeNavigation")
    }

    @Test
    fun scrollAndReloadInScrollRecyclerAndListViews() {
        // 500 stays within the 3000 px content, so the scroll position really changes before the
        // scroll-changed dispatch.
        activity.scroll.scrollTo(0, 500)
        // What the next draw pass does; Robolectric does not draw the window.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }
            .invoke(activity.scroll.viewTreeObserver)
        settle(500)
        assertCount(1, "onScroll")

        val items = Items(30)
        activity.recycler.adapter = items
        // These two calls are made by hand here, as the instrumentation would make them. The
        // settle that follows must show exactly one reload for the first load.
        RecyclerViewCallback.setAdapter(activity.recycler, items)
        RecyclerViewCallback.addOnScrollListener(activity.recycler)
        settle(500)
        assertCount(1, "onTableReload") // the first load
        // Growing from 30 to 40 items and notifying must add exactly one reload, making two.
        items.count = 40
        items.notifyDataSetChanged()
        settle(1000)
        assertCount(2, "onTableReload")

        // A 200 px smooth scroll runs over several frames, and the 1000 ms settle lets it finish.
        // It still counts as one onScroll, the second overall.
        activity.recycler.smoothScrollBy(0, 200)
        settle(1000)
        assertCount(2, "onScroll")

        // The ListView is added to the live root with 30 rows, so it is attached and has content
        // to scroll.
        val list = ListView(activity).also { activity.root.addView(it, ViewGroup.LayoutParams(200, 80)) }
        val rows = ArrayAdapter(activity, android.R.layout.simple_list_item_1, List(30) { "row $it" })
        list.adapter = rows
        // The ListView's reload hook adds the third onTableReload, and its scroll hook with a null
        // listener gives the third onScroll after the smooth scroll below.
        TrackingManager.interceptionApi.instrumentTableReload(list, rows)
        TrackingManager.interceptionApi.instrumentScrollListener(list, null)
        settle(500)
        assertCount(3, "onTableReload")
        // The arguments are 300 px of distance over 100 ms.
        list.smoothScrollBy(300, 100)
        settle(1000)
        assertCount(3, "onScroll")
    }

    @Test
    fun typingInEditTextAndPasswordField() {
        // Focus goes edit, password, edit, so three input starts are expected. Leaving each field
        // ends its input, which is where the abc and *** values are checked.
        activity.edit.requestFocus()
        activity.edit.setText("abc")
        settle(500)
        activity.password.requestFocus()
        activity.password.setText("secret")
        settle(500)
        activity.edit.requestFocus()
        settle(500)
        assertCount(3, "onInputStart")
        assertTrue(events("onKeystroke").isNotEmpty())
        // args[3] is the fourth observer argument, matched by its string form containing value=.
        val ends = events("onInputEnd").map { it.args[3].toString() }
        assertTrue(ends.toString(), ends.any { "value=abc" in it })
        assertTrue(ends.toString(), ends.any { "value=***" in it })
    }

    @Test
    fun checkBoxAndRadioGroupChanges() {
        // Without animated state drawables, whose end Robolectric does not signal, the timed path runs.
        val box = CheckBox(activity).also { it.buttonDrawable = null; activity.root.addView(it) }
        val group = RadioGroup(activity).also { g ->
            g.addView(RadioButton(activity).apply { id = 11; buttonDrawable = null })
            activity.root.addView(g)
        }
        // Both hooks get a null app listener, and the 200 ms settle before clicking lets the
        // instrumentation take effect first.
        TrackingManager.interceptionApi.instrumentCompoundButtonListener(box, null)
        TrackingManager.interceptionApi.instrumentRadioGroupListener(group, null)
        settle(200)
        box.performClick()
        group.getChildAt(0).performClick()
        settle(1000)
        // One click on the box and one on the only radio button give exactly two changes.
        assertCount(2, "onCompoundStateChanged")
    }

    @Test
    fun dialogShownAndDismissed() {
        val dialog = AlertDialog.Builder(activity).setMessage("hello").create()
        // The dismiss hook is installed before show with an empty app listener.
        // instrumentDialogShow is called right after show, as a hook placed after the call would
        // run, and 1500 ms lets the shown event arrive.
        TrackingManager.interceptionApi.instrumentOnDismissListener(dialog) {}
        dialog.show()
        TrackingManager.interceptionApi.instrumentDialogShow(dialog)
        settle(1500)
        assertCount(1, "onDialogShown")
        dialog.dismiss()
        settle(500)
        assertCount(1, "onDialogHidden")

        // created from its builder, as the plugin's hook does, then shown: its dismiss is tracked too
        val builder = AlertDialog.Builder(activity).setMessage("again")
        val created = builder.create()
        // This dialog gets no explicit dismiss hook. Its dismissal is expected to be tracked
        // through the create hook alone, raising onDialogHidden to two.
        TrackingManager.interceptionApi.instrumentAlertDialogCreate(builder, created)
        created.show()
        TrackingManager.interceptionApi.instrumentDialogShow(created)
        settle(1500)
        created.dismiss()
        settle(500)
        assertCount(2, "onDialogHidden")
    }

    @Test
    fun fragmentShown() {
        // The id 200 is the container the fragment transaction adds into.
        val container = FrameLayout(activity).apply { id = 200 }
        activity.root.addView(container, ViewGroup.LayoutParams(200, 100))
        activity.fragmentManager.beginTransaction().add(200, TestFragment()).commit()
        // The commit runs on the main looper, so the 3000 ms settle lets the fragment's view and
        // animator hooks run.
        settle(3000)
        assertCount(1, "onFragmentShown")
    }

    @Test
    fun touchesInPopups() {
        // A tap, as the popup's window delivers it to the view that was touched.
        fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0))
        }
        // The interceptor counts each event it sees and returns false, so the events still reach
        // the popup's views.
        val window = PopupWindow(TextView(activity).apply { text = "popup" }, 100, 50)
        var appInterceptorTouches = 0
        window.setTouchInterceptor { _, _ -> appInterceptorTouches++; false }
        // shown twice, as an app may show the same popup again
        repeat(2) {
            // Dismissing before each show lets the same window be shown and instrumented twice.
            window.dismiss()
            window.showAtLocation(activity.root, Gravity.NO_GRAVITY, 0, 0)
            TrackingManager.interceptionApi.instrumentPopupWindowShow(window)
            settle(100)
        }
        val platformMenu = PopupMenu(activity, activity.plain).apply { menu.add("one") }
        platformMenu.show()
        TrackingManager.interceptionApi.instrumentPopupMenuShow(platformMenu)
        // The plugin's AppCompat hooks call PopupCallback after show().
        val themed = ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light)
        val compatMenu = androidx.appcompat.widget.PopupMenu(themed, activity.plain).apply { menu.add("one") }
        compatMenu.show()
        PopupCallback.onAppCompatPopupMenuShow(compatMenu)
        // The AppCompat menu's list is read straight after show, from the popup window Robolectric
        // last recorded.
        val compatList = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        settle(300)
        tap(window.contentView.rootView)
        tap(platformMenu.menuListView)
        tap(compatList)
        // One tap per popup gives three touches, however many times a window was shown. The app's
        // interceptor still sees exactly its one down and one up.
        assertCount(3, "onTouch")
        assertEquals(2, appInterceptorTouches)
    }

    @Test
    fun rotationKeyboardAndDrawer() {
        shadowOf(activity.display).setRotation(Surface.ROTATION_90)
        activity.application.onConfigurationChanged(activity.resources.configuration)
        settle(500)
        // The fourth argument of the one resolution event is compared with the expected metadata.
        assertEquals(ResolutionMetadata(270), events("onResolutionChange").single().args[3])

        // No IME runs under Robolectric: the root reports one, as the window would, and a layout pass follows.
        val factory = InterceptionApiImpl::class.java.getDeclaredField("interceptorFactory")
            .apply { isAccessible = true }.get(TrackingManager.interceptionApi) as InterceptorFactory
        factory.getKeyboardInterceptor().intercept(activity.root, activity.window.decorView, activity.window)
        // A visible IME inset of 200 px at the bottom makes the next global layout report the
        // keyboard as shown.
        activity.insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 200))
            .setVisible(WindowInsets.Type.ime(), true).build()
        activity.root.viewTreeObserver.dispatchOnGlobalLayout()
        settle(500)
        assertCount(1, "onKeyboardChange")

        // The scroll view's context is the activity itself, so the activity is found directly and
        // one opened and one closed event arrive.
        TrackingManager.trackingApi.trackNavigationDrawerOpened(UIView(activity.scroll))
        TrackingManager.trackingApi.trackNavigationDrawerClosed(UIView(activity.scroll))
        settle(1000)
        assertCount(1, "onNavigationDrawerOpened")
        assertCount(1, "onNavigationDrawerClosed")

        // a drawer whose context wraps the activity, such as a themed one
        TrackingManager.trackingApi.trackNavigationDrawerOpened(UIView(activity.secret))
        TrackingManager.trackingApi.trackNavigationDrawerClosed(UIView(activity.secret))
        settle(1000)
        assertCount(2, "onNavigationDrawerOpened")
        assertCount(2, "onNavigationDrawerClosed")
    }

    @Test
    fun webViewPageLoad() {
        val webView = WebView(activity)
        activity.root.addView(webView, ViewGroup.LayoutParams(200, 100))
        // instrumentWebView gets a plain WebViewClient, and the test then calls onPageFinished on
        // the client installed in the WebView.
        TrackingManager.interceptionApi.instrumentWebView(webView, WebViewClient())
        settle(200)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.invalid/page")
        settle(1000)
        // The URL is read from the fourth argument's string form as the text after = with the
        // closing parenthesis removed.
        assertEquals("https://example.invalid/page", events("onWebViewLoad").single().args[3].toString().substringAfter("=").trimEnd(')'))
    }

    @Test
    fun customAndCrossPlatformEvents() {
        // Each API call must give exactly one event of its kind after the 1500 ms settle.
        TrackingManager.trackingApi.trackCustomFull("checkout")
        TrackingManager.trackingApi.trackCrossPlatformEvent("rn-event", null, null)
        settle(1500)
        assertCount(1, "onCustom")
        assertCount(1, "onGenericEvent")
    }

    @Test
    fun crossPlatformFlavorDropsDisplaysButKeepsInput() {
        // With the gate reporting the cross-platform flavor, the new activity's resume must
        // produce no display event. Focus on its first EditText must still give one input start.
        ReplayEventTriggerGate.flavorProvider = { ReplayEventTriggerFlavor.FLUTTER }
        events.clear()
        Robolectric.buildActivity(TestActivity::class.java).setup()
        settle(3000)
        assertCount(0, "onDisplay")
        assertCount(1, "onInputStart") // its first EditText takes the focus
    }
}
