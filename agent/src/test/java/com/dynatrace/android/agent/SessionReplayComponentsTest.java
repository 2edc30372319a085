/*
 * Starts the agent through Callback.onCreate with a shadowed preset that returns a recording
 * component provider. It then checks which callbacks that provider's listeners receive: agent
 * start, each new session, every touch and key event of an activity window, and one rage tap for a
 * burst of nearby taps. Each listener appends a line to the shared static list seen, and the
 * assertions compare that list. The second test drives ApplicationStateTracker through activity
 * lifecycles directly, without the agent.
 */
package com.dynatrace.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.ConfigurationPreset;
import com.dynatrace.android.agent.conf.PrivacyRules;
import com.dynatrace.android.agent.conf.ServerConfiguration;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.callback.Callback;
import com.dynatrace.android.lifecycle.appstate.ApplicationStateListener;
import com.dynatrace.android.lifecycle.appstate.ApplicationStateTracker;
import com.dynatrace.android.lifecycle.callback.ActivityComponentIdentifier;
import com.dynatrace.android.ragetap.detection.RageTap;
import com.dynatrace.android.ragetap.detection.RageTapListener;
import com.dynatrace.android.window.OnKeyEventListener;
import com.dynatrace.android.window.OnTouchEventListener;
import com.dynatrace.android.window.WindowListenerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The contracts a session replay component uses: agent state, window listeners, rage taps and the
 * app's foreground/background state. Own sandbox (instrumentedPackages), as the agent starts once
 * per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionReplayComponentsTest.ShadowPreset.class, instrumentedPackages = "com.dynatrace.android.window")
public class SessionReplayComponentsTest {

    /**
     * Static so that listeners made by the shadowed preset, which has no reference to the test,
     * can record into it. Each line is one callback, in the order received.
     */
    static final List<String> seen = new ArrayList<>();

    /** stands for the instrumentation, which makes the preset return the component provider */
    @Implements(ConfigurationPreset.class)
    public static class ShadowPreset {
        @Implementation
        public String getApplicationId() {
            return "app-1";
        }

        @Implementation
        public String getBeaconUrl() {
            return "http://127.0.0.1:9/mbeacon";
        }

        @Implementation
        public SessionReplayComponentProvider getSessionReplayComponentProvider() {
            // A new provider is made on each call; it keeps no state of its own beyond the static
            // list.
            return new RecordingProvider();
        }
    }

    /**
     * One object acts as component provider, agent state listener and window listener factory,
     * which is why both generate methods return this.
     */
    static class RecordingProvider implements SessionReplayComponentProvider, AgentStateListener, WindowListenerFactory {
        @Override
        public AgentStateListener generateAgentStateListener() {
            return this;
        }

        @Override
        public WindowListenerFactory generateWindowListenerFactory() {
            return this;
        }

        @Override
        public RageTapListener generateRageTapListener() {
            // Records the tap count and the span from the first tap's down to the last tap's up;
            // the first test checks this against the taps it dispatches.
            return (Session session, RageTap rageTap, boolean split) -> seen.add("rageTap " + rageTap.getNumOfTaps()
                    + " " + (rageTap.getLastTap().getTapUp().getEventTime() - rageTap.getFirstTap().getTapDown().getEventTime()));
        }

        @Override
        public OnTouchEventListener generateOnTouchEventListener(android.view.Window window) {
            // Records the masked action, so each down and each up adds one line.
            return event -> seen.add("touch " + event.getActionMasked());
        }

        @Override
        public OnKeyEventListener generateOnKeyEventListener() {
            return event -> seen.add("key " + event.getKeyCode());
        }

        @Override
        public void onAgentStarted(Application application, Configuration configuration,
                                   ServerConfiguration serverConfiguration, PrivacyRules privacyRules) {
            seen.add("started " + configuration.appIdEncoded);
        }

        @Override
        public void onNewSessionStarted(Session session, int serverId) {
            seen.add("session " + session.sessionId);
        }

        @Override
        public void onSessionStatusChanged(Session session, ServerConfiguration serverConfiguration) {
        }

        @Override
        public void onServerConfigurationChanged(ServerConfiguration serverConfiguration) {
        }

        @Override
        public void onServerIdForceChanged(int serverId) {
        }
    }

    /**
     * One tap has a down at downTime and an up 50 ms later, both at y 100 and the given x. They
     * are dispatched on the decor view so they pass through the window's callback.
     */
    private static void tap(View decor, long downTime, float x) {
        decor.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, 100, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void providerHearsOfStartAndSessionsAndWindowEventsGiveRageTap() {
        Application app = RuntimeEnvironment.getApplication();
        Callback.onCreate(app);
        // Starting the agent opens the first session, so the provider hears of the start and then
        // of that session, in that order.
        long firstSession = Session.currentSession().sessionId;
        assertEquals(List.of("started app-1", "session " + firstSession), seen);
        // This call opens a new session, whose id is expected to be the first id plus one.
        Session.determineActiveSession(true, false);
        assertEquals("session " + (firstSession + 1), seen.get(2));
        // Cleared so the window assertions count only the events from here on.
        seen.clear();

        // setup takes the activity through resume, which is when the installer wraps its window
        // callback.
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Four taps 200 ms apart and within 10 px of each other. The burst runs from the down at t
        // to the up at t + 600 + 50, which gives the span 650.
        tap(decor, t, 10);
        tap(decor, t + 200, 20);
        tap(decor, t + 400, 15);
        tap(decor, t + 600, 10);
        tap(decor, t + 1000, 500); // too far away: not part of the burst
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the main-looper work that falls due within the next second before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Five taps, each one a down and an up, give ten touch lines.
        assertEquals(10, seen.stream().filter(s -> s.startsWith("touch")).count());
        assertTrue(seen.contains("key " + KeyEvent.KEYCODE_BACK));
        // four taps from the first down to the last up; the far tap alone is none
        assertEquals(List.of("rageTap 4 650"), seen.stream().filter(s -> s.startsWith("rageTap")).toList());
    }

    @Test
    public void foregroundAndBackgroundReachAppStateListener() {
        List<String> states = new ArrayList<>();
        // Registered straight on the application, so this test does not depend on the agent having
        // started.
        ApplicationStateTracker tracker = new ApplicationStateTracker(new ActivityComponentIdentifier());
        tracker.registerAppStateListener(new ApplicationStateListener() {
            @Override
            public void onForeground() {
                states.add("foreground");
            }

            @Override
            public void onBackground() {
                states.add("background");
            }
        });
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.recreate(); // a configuration change keeps the app in the foreground
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity stops while the second is still started, so the app stays in the
        // foreground and nothing new is reported.
        first.pause().stop();
        assertEquals(List.of("foreground"), states);
        // With no started activity left, the app is reported as background.
        second.pause().stop();
        assertEquals(List.of("foreground", "background"), states);
        // Starting the second activity again brings the app back to the foreground, reported once.
        second.start().resume();
        assertEquals(List.of("foreground", "background", "foreground"), states);
    }
}
