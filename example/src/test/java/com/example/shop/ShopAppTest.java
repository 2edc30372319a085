/*
 * Runs the instrumented shop app under Robolectric as a device would. It registers the merged
 * manifest's services so bindService works, waits for Session Replay to enable capture, then
 * drives both screens with synthetic taps, swipes and key presses. It asserts on records that a
 * local beacon server collected. One server lives for the whole class, and the @After method
 * prints everything it received. The helpers turn view-local coordinates into window events and
 * move the main looper forward explicitly, so posted work runs only when the test lets time pass.
 */
package com.example.shop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import stubs.beacon.Beacon;
import stubs.beacon.BeaconServer;

/**
 * The device's part: the instrumented app (target/instrumented/apk, with the rewritten manifest) starts
 * under Robolectric, a user drives it with touches and keys, and the beacon server prints what the agent
 * and Session Replay sent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a device's canvas: masks of views partly off screen are clipped
@Config(shadows = ShopAppTest.ShadowDisplayContext.class)
public class ShopAppTest {

    /** On a device an activity's context belongs to a display; Robolectric's does not. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowDisplayContext extends ShadowContextImpl {
        /**
         * Answers every context's getDisplay with Robolectric's default display, so code asking a
         * context for its display gets one.
         */
        @Implementation
        protected Display getDisplay() {
            return ShadowDisplay.getDefaultDisplay();
        }
    }

    private static BeaconServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BeaconServer(BeaconServer.defaultSettings());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void userShopsAndTheServerReceivesActionsAndReplay() throws Exception {
        // the platform: the services of the merged manifest (Session Replay's own process) answer bindService
        Properties config = new Properties();
        // The properties file supplies android_merged_manifest, the path of the manifest the build
        // merged.
        config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
        // Captures each service name written as the first attribute, e.g. <service
        // android:name="a.b.C$D" gives a.b.C$D; dots and $ are allowed.
        Matcher service = Pattern.compile("<service\\s+android:name=\"([\\w.$]+)\"")
                .matcher(Files.readString(Path.of(config.getProperty("android_merged_manifest"))));
        while (service.find()) {
            // Each service under package com.example.shop gets a ServiceBinder, which builds the
            // real service only when first used.
            shadowOf(new Application()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.example.shop", service.group(1)), new ServiceBinder(service.group(1)));
        }
        // the app starts (the manifest's application class runs); on a first start Session Replay records once
        // the server's configuration has come, which its process then stores
        SharedPreferences replayPreferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("session_replay_preferences", Context.MODE_PRIVATE);
        // At most 200 rounds of 50 ms sleep plus 50 ms of looper time, about 10 s by the wall
        // clock; the test goes on even if capture_enabled never turns true.
        for (int i = 0; i < 200 && !replayPreferences.getBoolean("capture_enabled", false); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // setup() takes the activity through create, start, resume and visible; the idle after it
        // lets the work posted during layout run.
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        Activity activity = shop.get();
        Window window = activity.getWindow();
        idle(300);
        tap(window, view(activity, "buy"));
        tap(window, view(activity, "gift"));
        // The tap focuses the card field, so the keys typed next go into it.
        tap(window, view(activity, "card"));
        type(window, "4111111111111111");
        View items = view(activity, "items");
        // For the 160 px list this drags from 155 px up to 5 px, an upward drag that moves the
        // content down.
        swipe(window, items, items.getHeight() - 5, 5);
        tap(window, view(activity, "details"));
        // The latest dialog is the Details dialog just shown; tapping OK closes it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getWindow(), dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(window, view(activity, "compose"));

        shop.pause();
        // Robolectric records the started intent without launching it, so the Compose activity is
        // built from that intent, with the shop paused before and stopped after, the platform's
        // order for a switch.
        ActivityController<ComposeShopActivity> compose = Robolectric
                .buildActivity(ComposeShopActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shop.stop();
        Window composeWindow = compose.get().getWindow();
        idle(500);
        // The content frame's single child is the Compose view, the origin for the dp offsets
        // below.
        View screen = ((ViewGroup) compose.get().findViewById(android.R.id.content)).getChildAt(0);
        // Converts the Compose layout's dp to pixels: the rows start at 0, 48, 96, 144 (the 200 dp
        // list) and 344 dp.
        float dp = activity.getResources().getDisplayMetrics().density;
        // 100 by 24 dp is the middle of the 48 dp cart text.
        tapAt(composeWindow, screen, 100 * dp, 24 * dp);
        // Hits the checkbox at the left of the row that spans 48 to 96 dp.
        tapAt(composeWindow, screen, 24 * dp, 72 * dp);
        // Focuses the voucher field spanning 96 to 144 dp, where SAVE is then typed.
        tapAt(composeWindow, screen, 100 * dp, 120 * dp);
        type(composeWindow, "SAVE");
        // Both ends stay inside the list, which spans 144 to 344 dp.
        swipe(composeWindow, screen, 330 * dp, 160 * dp);
        // 368 dp is the middle of the Checkout row, 344 to 392 dp.
        tapAt(composeWindow, screen, 100 * dp, 368 * dp); // checkout: the app crashes

        // the agent: lifecycle/display actions of both screens, touch actions, the web request, the crash
        await(r -> "9".equals(r.get("et")));
        String agent = await(r -> r.containsKey("et")).toString();
        // Each text is matched as a substring of the records' printed form; the cart label reads
        // (0) because it is named as it looked at the tap.
        for (String sent : new String[]{"et=21, na=com.example.shop.ShopActivity", "et=2, na=Touch on Buy",
                "et=8, na=" + ShopActivity.CATALOG_URL, "rc=200", "et=2, na=Touch on Details",
                "et=21, na=com.example.shop.ComposeShopActivity", "et=2, na=Touch on Add to cart (0)",
                "et=2, na=Touch on Checkbox", "et=9, na=java.lang.IllegalStateException"}) {
            // The failure message is the missing text itself.
            assertTrue(sent, agent.contains(sent));
        }
        // Session Replay: the crash sends the session's events, then each screenshot they name
        List<Map<String, String>> replay = await(r -> r.containsKey("json"));
        List<JSONObject> events = new ArrayList<>();
        // Only the first json record and the first window are read; each view contributes its
        // first event.
        JSONArray views = new JSONObject(replay.get(0).get("json")).getJSONArray("windows").getJSONObject(0)
                .getJSONArray("views");
        for (int i = 0; i < views.length(); i++) {
            JSONObject event = views.getJSONObject(i).getJSONArray("events").getJSONObject(0);
            // put returns the same object, so the stored event carries its view's masked flag.
            events.add(event.put("masked", views.getJSONObject(i).getBoolean("masked")));
            if (event.has("screenshotId")) {
                // Each screenshotId named by an event needs an image record with the same imageId;
                // the empty list that await returns on timeout fails here.
                assertTrue("screenshot " + event, !await(r -> event.optString("screenshotId")
                        .equals(r.get("imageId")) && r.containsKey("image")).isEmpty());
            }
        }
        // Each of these event types must appear at least once.
        for (String type : new String[]{"startSession", "displayView", "touch", "inputStart"}) {
            assertTrue(type, events.stream().anyMatch(e -> e.optString("type").equals(type)));
        }
        // the card number is masked (no screenshot, no digits); the Compose screen's taps, typing and list
        // come with screenshots
        assertTrue("typing masked", events.stream().anyMatch(e -> e.toString().contains("\"****************\""))
                && events.stream().noneMatch(e -> e.toString().contains("4111")));
        // Each of these types needs at least one event that carries a screenshot.
        for (String type : new String[]{"scroll", "alertView", "switchView", "inputChange", "loadTable"}) {
            assertTrue(type + " screenshot", events.stream().anyMatch(e -> e.optString("type").equals(type)
                    && e.has("screenshotId")));
        }
        // the Compose screen (the last one displayed) reports its list's scroll too
        long composeShown = events.stream().filter(e -> e.optString("type").equals("displayView"))
                .mapToLong(e -> e.optLong("startTime")).max().orElse(Long.MAX_VALUE);
        // composeShown is the latest displayView start, the Compose screen; if there is none,
        // Long.MAX_VALUE leaves no scroll later than it, and the check fails.
        assertTrue("compose scroll screenshot", events.stream().anyMatch(e -> e.optString("type").equals("scroll")
                && e.optLong("startTime") > composeShown && e.has("screenshotId")));
    }

    /** The binder of a service, which the platform creates when the app first talks to it. */
    private static final class ServiceBinder extends Binder {
        /**
         * Fully qualified class name from the manifest, loaded by reflection on first use.
         */
        private final String name;
        private IBinder service;

        ServiceBinder(String name) {
            this.name = name;
        }

        /**
         * On the first call builds the service through Robolectric, runs create and keeps the
         * binder onBind returns; later calls reuse it. A class name not found ends in
         * IllegalStateException.
         */
        private IBinder service() {
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get()
                            .onBind(new Intent());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return service;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Delegates, so a same-process caller gets the service's own interface object.
            return service().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every transaction is passed straight to the service's binder.
            return service().transact(code, data, reply, flags);
        }
    }

    @After
    public void printWhatTheServerReceived() throws JSONException {
        // Three seconds of looper time let late beacons go out before they are printed.
        idle(3000);
        for (Beacon beacon : server.getBeacons()) {
            // Headers that carry imageId are not printed; their records still are, below.
            if (!beacon.header.containsKey("imageId")) {
                System.out.println(beacon.kind + " beacon " + beacon.header);
            }
            for (Map<String, String> record : beacon.records) {
                if (record.containsKey("image")) {
                    // Prints the decoded size instead of the Base64 text; e.g. 8 Base64 characters
                    // decode to 6 bytes.
                    System.out.println("replay screenshot " + record.get("imageId") + ": "
                            + Base64.getDecoder().decode(record.get("image")).length + " bytes");
                    continue;
                }
                if (record.containsKey("json")) { // the decoded replay events, oldest first
                    JSONArray views = new JSONObject(record.get("json")).getJSONArray("windows")
                            .getJSONObject(0).getJSONArray("views");
                    for (int i = views.length() - 1; i >= 0; i--) {
                        JSONObject view = views.getJSONObject(i);
                        System.out.println("  coord=" + view.get("coord") + " masked=" + view.get("masked")
                                + " " + view.getJSONArray("events").getJSONObject(0));
                    }
                    continue;
                }
                StringBuilder line = new StringBuilder("  ");
                // Any other record prints as space-separated key=value pairs on one indented line.
                record.forEach((k, v) -> line.append(k).append('=').append(v).append(' '));
                System.out.println(line);
            }
        }
    }

    /**
     * Up to 60 rounds: each asks the server for matching records with a 500 ms wait, then runs 1 s
     * of looper time so the app can send more. Returns the first non-empty match or, after all
     * rounds, an empty list.
     */
    private static List<Map<String, String>> await(Predicate<Map<String, String>> filter) throws Exception {
        for (int i = 0; i < 60; i++) {
            List<Map<String, String>> found = server.awaitRecords(filter, 500);
            if (!found.isEmpty()) {
                return found;
            }
            idle(1000);
        }
        return List.of();
    }

    private static View view(Activity activity, String tag) {
        // Searches the whole decor tree by the tags ShopActivity sets; an unknown tag gives null.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due; the real thread
        // does not sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(Window window, View view) {
        // The view's center, e.g. a 200 by 48 view is tapped at (100, 24).
        tapAt(window, view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static void tapAt(Window window, View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(window, view, MotionEvent.ACTION_DOWN, x, y, down);
        idle(50);
        // Same downTime as the press and only 50 ms later, well under the long-press timeout, so
        // the view sees a tap.
        touch(window, view, MotionEvent.ACTION_UP, x, y, down);
        idle(300);
    }

    private static void swipe(Window window, View view, float fromY, float toY) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        touch(window, view, MotionEvent.ACTION_DOWN, x, fromY, down);
        // Ten moves about one 16 ms frame apart; from 155 to 5 each step is 15 px, ending on toY.
        for (int i = 1; i <= 10; i++) {
            idle(16);
            touch(window, view, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, down);
            // the frame's draw tells the tree's scroll listeners, as ViewRootImpl does on a device
            // (Robolectric's surface is not valid, so its draw stops before that)
            ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        }
        touch(window, view, MotionEvent.ACTION_UP, x, toY, down);
        idle(500);
        Thread.sleep(200); // the scroll is reported once it has rested 100 ms, by the wall clock
        idle(500);
    }

    /** A touch at (x, y) of the view, given to the window as the system would. */
    private static void touch(Window window, View view, int action, float x, float y, long down) {
        int[] at = new int[2];
        // The view's top-left in window coordinates; adding x and y turns view-local points into
        // the window points a real touch carries.
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        // Marked as touchscreen input, as real touches are.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // Goes through the window's callback, the activity or dialog, the same entry as system
        // input, so hooks on that path see it.
        window.getCallback().dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool; it is not used after this.
        event.recycle();
    }

    private static void type(Window window, String text) {
        for (char c : text.toCharArray()) {
            // Only digits and upper-case ASCII letters map to their keys: '4' gives KEYCODE_0 + 4
            // and 'S' gives KEYCODE_A + 18.
            int code = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'A';
            window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle(50);
        }
        // The final idle lets the field's text change and its listeners settle before the next
        // step.
        idle(300);
    }
}
