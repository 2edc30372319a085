/*
 * Runs the agent the way an app would. Callback.onCreate starts it with a shadowed preset whose
 * beacon URL points at a local BeaconServer, and each test then drives one kind of agent job and
 * checks the records the server receives. All tests share one server, and some change its settings
 * to answer with errors or to switch capture off. Records are matched by event type et and name
 * na.
 */
package com.dynatrace.android.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.JsNativeBridge;
import com.dynatrace.android.agent.conf.ConfigurationPreset;
import com.dynatrace.android.internal.api.cloudevents.v1.CloudEventApi;
import com.dynatrace.android.internal.api.cloudevents.v1.CloudEventBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubs.beacon.BeaconServer;

/**
 * The agent's jobs as an instrumented app reaches them, each checked at the stand-in beacon
 * server. The agent is started once per process (as in an app), so the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgentJobsTest.ShadowConfigurationPreset.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentJobsTest {

	/** stands for the instrumentation, which puts the auto-start settings into the preset */
	@Implements(ConfigurationPreset.class)
	public static class ShadowConfigurationPreset {
		/**
		 * Set by startAgent just before the agent reads the preset, because the server's port is
		 * known only once it runs.
		 */
		static String beaconUrl;

		@Implementation
		public String getApplicationId() {
			return "app-1";
		}

		@Implementation
		public String getBeaconUrl() {
			return beaconUrl;
		}
	}

	private static BeaconServer beaconServer;

	@BeforeClass
	public static void startBeaconServer() throws Exception {
		Properties settings = BeaconServer.defaultSettings();
		// Port 0 lets the system pick a free port; the URL used later comes from getBeaconUrl.
		settings.setProperty("port", "0");
		beaconServer = new BeaconServer(settings);
		beaconServer.start();
	}

	@AfterClass
	public static void stopBeaconServer() {
		beaconServer.stop();
	}

	/**
	 * Every test calls this; the beacon URL has to be in place before onCreate reads the preset.
	 */
	private static void startAgent() {
		ShadowConfigurationPreset.beaconUrl = beaconServer.getBeaconUrl();
		Callback.onCreate(RuntimeEnvironment.getApplication());
	}

	/**
	 * Flushes buffered events so they are sent now, then waits up to 5000 ms for records of the
	 * given type, and of the given name unless name is null. An empty list means none arrived in
	 * time, which tests g and h rely on.
	 */
	private static List<Map<String, String>> sent(String eventType, String name) throws InterruptedException {
		Dynatrace.flushEvents();
		return beaconServer.awaitRecords(r -> eventType.equals(r.get("et")) && (name == null || name.equals(r.get("na"))), 5000);
	}

	@Test
	public void a_onCreateStartsAgentAndActivityLifecycleGivesAppStartAndDisplay() throws Exception {
		startAgent();
		Robolectric.buildActivity(Activity.class).setup();

		assertEquals(1, sent("20", null).size());
		final Map<String, String> display = sent("21", null).get(0);
		assertEquals("android.app.Activity", display.get("na"));
		// onCreate, onStart and onResume were all timed
		assertTrue(display.containsKey("s1") && display.containsKey("s2") && display.containsKey("s3"));
		assertEquals("app-1", beaconServer.getBeacons().get(0).header.get("ap"));
	}

	@Test
	public void b_urlConnectionRequestGetsRequestTagAndGivesEvent() throws Exception {
		startAgent();
		final String[] tagSeen = new String[1];
		// A loopback HTTP server on a system-chosen port plays the app's backend; its handler
		// keeps the request tag header it receives.
		final HttpServer app = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		app.createContext("/", exchange -> {
			tagSeen[0] = exchange.getRequestHeaders().getFirst(Dynatrace.getRequestTagHeader());
			// Length -1 sends no body, which matches the content length 0 asserted below.
			exchange.sendResponseHeaders(201, -1);
			exchange.close();
		});
		app.start();
		final URL url = new URL("http://127.0.0.1:" + app.getAddress().getPort() + "/items");
		try {
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// These are the calls an instrumented app makes around the connection. The server must
			// see the tag header, so the tag is in place before the request goes out.
			Callback.openConnection(conn);
			assertEquals(201, Callback.getResponseCode(conn));
			assertEquals(0, Callback.getContentLength(conn));
		} finally {
			app.stop(0);
		}

		final List<Map<String, String>> requests = sent("8", url.toString());
		// one event although both calls report their end twice
		assertEquals(1, requests.size());
		assertEquals("201", requests.get(0).get("rc"));
		assertTrue(tagSeen[0].endsWith("_app-1_0"));
		// The header value the server saw must be the same one reported in the event's tg field,
		// which ties the request to the event.
		assertEquals(tagSeen[0], requests.get(0).get("tg"));
	}

	@Test
	public void b_okHttpRequestGetsRequestTagAndGivesEvent() throws Exception {
		startAgent();
		final String[] tagSeen = new String[1];
		final HttpServer app = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		app.createContext("/", exchange -> {
			tagSeen[0] = exchange.getRequestHeaders().getFirst(Dynatrace.getRequestTagHeader());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		app.start();
		final String url = "http://127.0.0.1:" + app.getAddress().getPort() + "/ok";
		try {
			final OkHttpClient.Builder builder = new OkHttpClient.Builder();
			// The builder is handed over before build, so the client built from it is the one that
			// is observed.
			Callback.newInstance(builder);
			// execute does not throw on a 404, and close releases the response.
			builder.build().newCall(new Request.Builder().url(url).build()).execute().close();
		} finally {
			app.stop(0);
		}

		final Map<String, String> request = sent("8", url).get(0);
		assertEquals("404", request.get("rc"));
		assertEquals(tagSeen[0], request.get("tg"));
	}

	@Test
	public void c_clickGivesUserAction() throws Exception {
		startAgent();
		final Button button = new Button(RuntimeEnvironment.getApplication());
		button.setText("Buy");
		// The action name checked below is made from the button's text.
		Callback.onClick_ENTER(button);
		Callback.onClick_EXIT();

		assertEquals(1, sent("2", "Touch on Buy").size());
	}

	@Test
	public void d_cloudEventIsSent() throws Exception {
		startAgent();
		// The payload checked below holds the event's type as a JSON field.
		CloudEventApi.reportCloudEvent(new CloudEventBuilder().withId("e1").withSource("shop").withType("order").buildOrNull());

		final String payload = sent("11", null).get(0).get("pl");
		assertTrue(payload, payload.contains("\"type\":\"order\""));
	}

	@Test
	public void e_jsBridgeActionIsSent() throws Exception {
		startAgent();
		final JsNativeBridge bridge = JsNativeBridge.getInstance();
		final String id = bridge.enterAction("checkout");
		// The id from enterAction is what reportEvent and leaveAction take. Both give 2 here,
		// while leaving the same action a second time gives -4.
		assertEquals(2, bridge.reportEvent("paid", id));
		assertEquals(2, bridge.leaveAction(id));
		assertEquals(-4, bridge.leaveAction(id));

		final Map<String, String> action = sent("1", "checkout").get(0);
		// The reported event points to its action: its pa value equals the action's ca value.
		assertEquals(action.get("ca"), sent("3", "paid").get(0).get("pa"));
	}

	@Test
	public void f_uncaughtExceptionGivesCrash() throws Exception {
		startAgent();
		final Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		// join returns after the default handler, and with it the agent's crash handling, has run
		// on the dying thread.
		thread.join();

		// The record is named after the exception class, and its rs field holds the exception's
		// toString.
		final Map<String, String> crash = sent("9", "java.lang.IllegalStateException").get(0);
		assertEquals("java.lang.IllegalStateException: boom", crash.get("rs"));
	}

	@Test
	public void g_eventsRefusedByServerErrorAreSentWithTheNextBeacon() throws Exception {
		startAgent();
		// While the server answers 503, no matching record is accepted within the wait.
		beaconServer.settings().setProperty("status", "503");
		try {
			Dynatrace.enterAction("kept").leaveAction();
			assertTrue(sent("1", "kept").isEmpty());
		} finally {
			beaconServer.settings().setProperty("status", "200");
		}
		// Once the status is back to 200, the kept event arrives with a later beacon, and exactly
		// once.
		assertEquals(1, sent("1", "kept").size());
	}

	@Test
	public void h_captureOffFromServerStopsSending() throws Exception {
		startAgent();
		// The server's next answer turns capture off. The loop waits at most 100 times 50 ms,
		// which is five seconds, for the status to change.
		beaconServer.settings().setProperty("capture", "false");
		try {
			Dynatrace.flushEvents();
			for (int i = 0; i < 100 && Dynatrace.getCaptureStatus(); i++) {
				Thread.sleep(50);
			}
			assertFalse(Dynatrace.getCaptureStatus());

			// Actions made while capture is off never reach the server.
			Dynatrace.enterAction("ignored").leaveAction();
			assertTrue(sent("1", "ignored").isEmpty());
		} finally {
			// Restored in finally, so that a failed assertion still leaves the shared server
			// capturing.
			beaconServer.settings().setProperty("capture", "true");
		}
	}
}
