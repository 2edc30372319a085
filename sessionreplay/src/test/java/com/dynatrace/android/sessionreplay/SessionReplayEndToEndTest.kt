/*
 * Drives the agent and replay under Robolectric against a local BeaconServer, then checks what
 * reaches SQLite, the screenshots directory and the server. Setup starts the server on a free
 * port, binds SecondaryProcessService in the test's own process, seeds capture as enabled, starts
 * the replay process and the agent, and runs the main looper. Each test builds TestActivity and
 * calls settle or settleUntil, so background threads can post their work back to the paused
 * looper. Crashes are thrown on their own thread, and the beacons are read back from the server's
 * records. ShadowPreset always feeds the agent its preset, while ShadowFullSession is added only
 * for the full-session test.
 */
package com.dynatrace.android.sessionreplay

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dynatrace.android.agent.SessionReplayComponentProvider
import com.dynatrace.android.agent.conf.ConfigurationFactory
import com.dynatrace.android.agent.conf.ConfigurationPreset
import com.dynatrace.android.api.Configuration
import com.dynatrace.android.api.DynatraceSessionReplay
import com.dynatrace.android.api.network.DataTransmissionMode
import com.dynatrace.android.api.privacy.MaskingConfiguration
import com.dynatrace.android.callback.Callback
import com.dynatrace.android.internal.api.InstrumentorApi
import com.dynatrace.android.sessionreplay.core.executor.services.SecondaryProcessService
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayComponentProviderImpl
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayManager
import com.dynatrace.android.sessionreplay.data.db.DatabaseManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.beacon.BeaconServer
import java.io.File
import java.time.Duration
import java.util.Base64

/**
 * Replay end to end: the agent starts against the beacon server stand-in, the component provider starts
 * replay, the tracked events and screenshots land in SQLite and on disk, and a crash sends them as beacons.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SessionReplayEndToEndTest.ShadowPreset::class])
class SessionReplayEndToEndTest {

    /**
     * Replaces the agent's preset getters, so the agent starts with a fixed application id, the
     * running server's URL, opt-in set, and the replay component provider.
     */
    @Implements(ConfigurationPreset::class)
    class ShadowPreset {
        @Implementation
        fun getApplicationId() = "app-1"

        /**
         * Read when the agent asks for it, so server must already be started by setup.
         */
        @Implementation
        fun getBeaconUrl() = server.beaconUrl

        @Implementation
        fun getUserOptIn() = true

        @Implementation
        fun getSessionReplayComponentProvider(): SessionReplayComponentProvider = SessionReplayComponentProviderImpl()
    }

    /** An app built with full sessions. */
    @Implements(ConfigurationFactory::class)
    class ShadowFullSession {
        companion object {
            @JvmStatic @Implementation
            fun isFullSessionEnabled() = true
        }
    }

    /**
     * Two red TextViews of the same size stacked vertically. Only secret carries SECRET_ID, so
     * masking by id can be seen on one view and not the other.
     */
    class TestActivity : Activity() {
        lateinit var secret: TextView
        lateinit var plain: TextView

        override fun getDisplay() = windowManager.defaultDisplay

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            secret = TextView(this).apply { id = SECRET_ID; setBackgroundColor(Color.RED) }
            plain = TextView(this).apply { setBackgroundColor(Color.RED) }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Each view is 200 by 100 px and they are stacked, so their centres fall on
                // distinct pixels of the screenshot.
                addView(secret, ViewGroup.LayoutParams(200, 100))
                addView(plain, ViewGroup.LayoutParams(200, 100))
            })
        }
    }

    /**
     * Robolectric's application for the current test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startAgentAndReplay() {
        // Port 0 lets the system pick a free port. The server is stored in the companion object so
        // that ShadowPreset, a separate class, can reach it.
        server = BeaconServer(BeaconServer.defaultSettings().apply { setProperty("port", "0") }).also { it.start() }
        // A no-op default handler, set before the agent starts, keeps the IllegalStateException
        // thrown in crash() from failing the test run.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // what the platform does for the replay process' service: bind it in the app's process
        val service = Robolectric.buildService(SecondaryProcessService::class.java).create().get()
        // bindService for this component then returns the service's binder, so the replay process
        // runs inside the test's process.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SecondaryProcessService::class.java), service.onBind(Intent())
        )
        // the server configuration of an earlier start: capture is on
        app.getSharedPreferences("session_replay_preferences", Context.MODE_PRIVATE).edit().putBoolean("capture_enabled", true).commit()
        // The replay process is started first, then the agent; settle(1000) then runs 20 rounds of
        // 50 ms of looper time so their startup posts are handled.
        InstrumentorApi.startReplayProcess(app)
        Callback.onCreate(app)
        settle(1000)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper for [ms], letting the replay process' worker threads post back. */
    private fun settle(ms: Long) = repeat((ms / 50).toInt()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /**
     * Polls up to 300 times, each round sleeping 50 ms and then settling 200 ms (4 rounds), with
     * one last check after the loop.
     */
    private fun settleUntil(done: () -> Boolean): Boolean {
        repeat(300) { if (done()) return true; Thread.sleep(50); settle(200) }
        return done()
    }

    private fun storedEventTypes(): List<String> {
        // Reads through the same singleton the agent writes to; a failed read becomes an empty
        // list through getOrNull().orEmpty().
        val db = DatabaseManager.getInstance(app)
        return db.eventDAO.getAll().getOrNull().orEmpty().map { it.type.name }
    }

    private fun crash() {
        // Throws on a new thread and joins it, so the uncaught-exception path has run before
        // settle gives the beacon sending 5000 ms of looper time.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        settle(5000)
    }

    /**
     * Flattens the records of every beacon the server received whose kind is replay.
     */
    private fun replayRecords() = server.beacons.filter { it.kind == "replay" }.flatMap { it.records }

    private fun touch(view: View) {
        // DOWN and then UP 50 ms later at (50, 50), sharing one downTime, make a tap; the
        // coordinates are relative to the view that receives them.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50f, 50f, 0))
        settle(1000)
    }

    @Test
    @Config(instrumentedPackages = ["e2e.main"])
    fun eventsAreStoredThenSentOnCrashAndMaskingComesFromThePublicApi() {
        // The masking configuration drops the default masked views and masks only SECRET_ID, so
        // plain stays visible; it is set before the activity exists.
        DynatraceSessionReplay.setConfiguration(
            Configuration.builder().withMaskingConfiguration(MaskingConfiguration.Custom().removeAllMaskedViews().addMaskedIds(setOf(SECRET_ID))).build()
        )
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        settle(3000)
        touch(activity.window.decorView)
        // the app clears a builder's dismiss listener and goes on with the builder the hook hands back
        val builder = AlertDialog.Builder(activity)
        // The hook must hand back the same builder, so the app's chained calls keep working on it.
        assertSame(builder, InstrumentorApi.setAlertDialogBuilderOnDismissListener(builder, null))
        DynatraceSessionReplay.trackCustomEvent("checkout")
        settle(2000)

        val stored = storedEventTypes()
        // Stored types are enum names; the JSON that is sent uses the camel-case strings checked
        // further below.
        assertTrue(stored.toString(), stored.containsAll(listOf("DISPLAY_VIEW", "TOUCH", "CUSTOM")))
        val screenshots = File(app.filesDir, "screenshots").listFiles().orEmpty()
        assertTrue(screenshots.isNotEmpty())

        // the display's screenshot: the view named in the masking configuration is covered, the other is not
        val display = DatabaseManager.getInstance(app).eventDAO.getAll().getOrNull()!!.first { it.type.name == "DISPLAY_VIEW" }
        // screenshotId names the file under filesDir/screenshots; these bytes are later compared
        // with what the server received.
        val image = File(File(app.filesDir, "screenshots"), display.screenshotId!!).readBytes()
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        // Samples the centre pixel of a view using window coordinates, which assumes the
        // screenshot starts at the window's origin.
        fun colourAt(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.let { bitmap.getPixel(it[0] + v.width / 2, it[1] + v.height / 2) }
        // A red channel above 180 means the red background shows through, while below 80 means
        // something covered it.
        assertTrue(Color.red(colourAt(activity.plain)) > 180)
        assertTrue(Color.red(colourAt(activity.secret)) < 80)

        crash()

        // Each replay record's json field is one chunk, and events are gathered from every view of
        // the first window only.
        val replay = replayRecords()
        val json = replay.mapNotNull { it["json"] }.map { JSONObject(it) }
        val sentTypes = json.flatMap { chunk ->
            val events = chunk.getJSONArray("windows").getJSONObject(0).getJSONArray("views").let { views ->
                (0 until views.length()).flatMap { v ->
                    val ev = views.getJSONObject(v).getJSONArray("events")
                    (0 until ev.length()).map { ev.getJSONObject(it).getString("type") }
                }
            }
            events
        }
        assertTrue(sentTypes.toString(), sentTypes.containsAll(listOf("displayView", "touch", "custom")))
        // Records that carry an image map imageId to the Base64-decoded bytes; the displayed
        // screenshot must arrive byte for byte as it was stored.
        val images = replay.filter { it.containsKey("image") }.associate { it["imageId"] to Base64.getDecoder().decode(it["image"]) }
        assertArrayEquals(image, images[display.screenshotId])
    }

    @Test
    @Config(instrumentedPackages = ["e2e.errors"])
    fun serverErrorIsRetriedLaterAndTooManyRequestsStopsReplay() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        settle(3000)
        // A 503 makes the crash's beacons fail as server errors, so no replay record reaches the
        // server.
        server.settings().setProperty("status", "503")
        crash()
        // the data beacons stay stored for a later attempt
        val jobs = DatabaseManager.getInstance(app).dataJobDAO.getAll()
        assertTrue(jobs.isNotEmpty())
        assertTrue(replayRecords().isEmpty())

        server.settings().setProperty("status", "200")
        // pause and stop move the activity to the background; with the status back at 200, the
        // stored jobs are sent and the table ends empty.
        controller.pause().stop() // the app goes to the background: stored jobs are sent
        settle(3000)
        assertTrue(replayRecords().any { it.containsKey("json") })
        assertTrue(DatabaseManager.getInstance(app).dataJobDAO.getAll().isEmpty())

        controller.start().resume()
        touch(controller.get().window.decorView)
        // Replay is working again after resume and the touch, and the 429 returned for the next
        // crash must stop it.
        assertTrue(SessionReplayManager.lifecycleHandler.isWorking())
        server.settings().setProperty("status", "429")
        crash()
        assertEquals(false, SessionReplayManager.lifecycleHandler.isWorking())
    }

    @Test
    @Config(instrumentedPackages = ["e2e.metered"])
    fun meteredNetworkHoldsScreenshotsUnlessTheModeIsAlways() {
        // the permission the library's manifest asks for, granted
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // ACCESS_NETWORK_STATE is declared and granted, so the network state can be read.
            requestedPermissions = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        // Sets a connected mobile network as the active one, and the broadcast lets connectivity
        // listeners see the change.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
        )
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        fun mode(mode: DataTransmissionMode) = DynatraceSessionReplay.setConfiguration(Configuration.builder().withDataTransmissionMode(mode).build())
        // NOT_METERED_NETWORK is set before the activity exists, so screenshots from this run are
        // held back on the mobile network while json still goes out.
        mode(DataTransmissionMode.NOT_METERED_NETWORK)
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        settle(3000)
        crash()
        assertTrue(settleUntil { replayRecords().any { it.containsKey("json") } })
        // An extra second gives any image that would be sent time to arrive before checking that
        // none did.
        settle(1000)
        assertTrue(replayRecords().none { it.containsKey("image") })

        // Switching to ALWAYS and then sending the app to the background must release the held
        // screenshots.
        mode(DataTransmissionMode.ALWAYS)
        settle(1000)
        controller.pause().stop()
        assertTrue(settleUntil { replayRecords().any { it.containsKey("image") } })
    }

    @Test
    @Config(instrumentedPackages = ["e2e.full"], shadows = [ShadowFullSession::class])
    fun fullSessionIsSentWhileTheAppRuns() {
        Robolectric.buildActivity(TestActivity::class.java).setup()
        settle(3000)
        // Real time has to pass for the interval; settleUntil then polls for a json record with no
        // crash raised.
        Thread.sleep(30_000) // the sync scheduler's interval
        assertTrue(settleUntil { replayRecords().any { it.containsKey("json") } })
    }

    companion object {
        /**
         * Used both as secret's view id and in the masking configuration.
         */
        const val SECRET_ID = 0x7f0a0001
        /**
         * Kept in the companion object so ShadowPreset, which Robolectric creates itself, can read
         * it; setup assigns it before each test.
         */
        lateinit var server: BeaconServer
    }
}
