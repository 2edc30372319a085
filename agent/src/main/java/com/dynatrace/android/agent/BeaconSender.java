/*
 * Queues event lines per session under the object monitor and drains them on one daemon scheduler
 * thread, or on the caller's thread for sendNow. takePending hands over the whole queue at once,
 * and sendLock lets only one drain run at a time, so events added during a send wait for the next
 * round. Chunks refused with 429 or 5xx, or not sent at all, go back ahead of newer events, and
 * the rest of the batch is deferred. Other refusals drop the session's remaining events.
 */
package com.dynatrace.android.agent;

import android.location.Location;
import android.os.Build;

import com.dynatrace.android.agent.comm.ssl.LocalX509TrustManager;
import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.ServerConfiguration;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Sends the recorded events as beacons to the configured beacon URL and applies the server
 * configuration the server answers with.
 * <p>
 * A beacon is one POST per session: the first line holds the basic data (protocol version, agent
 * version, app id, visitor, session, sequence number, send time, OS, device), each further line
 * one event record. Beacons are cut to the server's maximum beacon size. Sending runs on its own
 * thread at the send interval and on {@link Dynatrace#flushEvents()}; with nothing recorded the
 * beacon carries only the basic data and serves to fetch the configuration.
 */
final class BeaconSender {

	private static final String LOGTAG = Global.LOG_PREFIX + BeaconSender.class.getSimpleName();
	private static final int PROTOCOL_VERSION = 1;

	private final Configuration configuration;
	private final ScheduledExecutorService executor;
	/**
	 * Insertion order keeps sessions in the order of their first queued event, so older sessions
	 * are posted first.
	 */
	private final LinkedHashMap<Session, List<String>> pending = new LinkedHashMap<>();
	/**
	 * A lock kept apart from the monitor that add uses, so events can still be recorded while a
	 * beacon is on the network.
	 */
	private final Object sendLock = new Object();

	BeaconSender(Configuration configuration) {
		this.configuration = configuration;
		this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
			final Thread t = new Thread(r, Global.LOG_PREFIX + "beacon");
			t.setDaemon(true);
			return t;
		});
	}

	void start(long sendIntervalSec) {
		// The first send runs at once. Each later one starts sendIntervalSec after the previous
		// one finishes, so a slow post pushes the next send back.
		executor.scheduleWithFixedDelay(this::send, 0, sendIntervalSec, TimeUnit.SECONDS);
	}

	synchronized void add(Session session, String eventData) {
		List<String> events = pending.get(session);
		if (events == null) {
			events = new ArrayList<>();
			pending.put(session, events);
		}
		events.add(eventData);
	}

	void flush() {
		executor.execute(this::send);
	}

	/**
	 * Sends on the calling thread (used when the process is about to die).
	 */
	void sendNow() {
		send();
	}

	private synchronized Map<Session, List<String>> takePending() {
		// Copying and clearing under one lock means an event added at the same moment lands either
		// in this batch or in the next.
		final Map<Session, List<String>> batch = new LinkedHashMap<>(pending);
		pending.clear();
		return batch;
	}

	private synchronized void requeue(Session session, List<String> events) {
		final List<String> newer = pending.remove(session);
		// Failed events go first, then any events recorded for that session since the take. For
		// example, failed [a, b] and newer [c] become [a, b, c].
		final List<String> all = new ArrayList<>(events);
		if (newer != null) {
			all.addAll(newer);
		}
		pending.put(session, all);
	}

	private void send() {
		synchronized (sendLock) {
			sendPending();
		}
	}

	private void sendPending() {
		final Map<Session, List<String>> batch = takePending();
		if (batch.isEmpty()) {
			// With nothing queued, a beacon with only the basic line is still sent for the current
			// session, so the server configuration is fetched every round.
			batch.put(Session.currentSession(), new ArrayList<String>());
		}
		boolean retryLater = false;
		for (Map.Entry<Session, List<String>> entry : batch.entrySet()) {
			final List<String> events = entry.getValue();
			// After a retryable failure, the remaining sessions are requeued untouched instead of
			// being posted.
			if (retryLater) {
				requeue(entry.getKey(), events);
				continue;
			}
			// Read for each session, so a configuration applied by an earlier post in the same
			// round already takes effect.
			final int maxBytes = AdkSettings.getInstance().getServerConfiguration().getMaxBeaconSizeKb() * 1024;
			int from = 0;
			do {
				final StringBuilder body = new StringBuilder(basicData(entry.getKey()));
				int to = from;
				// The first event of a chunk always goes in, even if it is oversized, so the loop
				// moves on. Length counts chars, not UTF-8 bytes. Example with maxBytes 1024, a
				// basic line of 200 and events of 500 and 400: 200+500+1=701 fits; 701+400+1=1102
				// does not, so the second event goes into the next beacon.
				while (to < events.size() && (to == from || body.length() + events.get(to).length() + 1 <= maxBytes)) {
					body.append('\n').append(events.get(to++));
				}
				final int rc = post(body.toString());
				if (rc != HttpURLConnection.HTTP_OK) {
					// Here -1 means post caught an exception. These codes resend from the first
					// unsent event later, and any other non-200 code drops the rest of this
					// session.
					if (rc == 429 || rc >= 500 || rc < 0) {
						requeue(entry.getKey(), events.subList(from, events.size()));
						retryLater = true;
					}
					break;
				}
				from = to;
			} while (from < events.size());
		}
	}

	private String basicData(Session session) {
		final Location location = AdkSettings.getInstance().location;
		// Text values are URL-encoded and numbers are not. The location pairs appear only after a
		// location has been set.
		return "vv=" + PROTOCOL_VERSION
				+ "&va=" + Utility.urlEncode(Version.getFullVersion())
				+ "&ap=" + Utility.urlEncode(configuration.appIdEncoded)
				+ "&vi=" + session.visitorId
				+ "&sn=" + session.sessionId
				+ "&ss=" + session.sequenceNumber
				+ "&tv=" + TimeLineProvider.getSystemTime()
				+ "&st=" + session.startTime
				+ "&os=" + Utility.urlEncode("Android " + Build.VERSION.RELEASE)
				+ "&dm=" + Utility.urlEncode(Build.MODEL)
				+ (location == null ? "" : "&lx=" + location.getLongitude() + "&ly=" + location.getLatitude());
	}

	/**
	 * @return the response code, -1 when the server could not be reached
	 */
	private int post(String body) {
		HttpURLConnection conn = null;
		try {
			final URL url = new URL(configuration.beaconUrl + "?type=m&srvid=" + AdkSettings.getInstance().serverId
					+ "&app=" + Utility.urlEncode(configuration.appIdEncoded));
			conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection && !configuration.certificateValidation) {
				final SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[]{new LocalX509TrustManager(null, true)}, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier((host, sslSession) -> true);
			}
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			final int rc = conn.getResponseCode();
			if (rc == HttpURLConnection.HTTP_OK) {
				final ByteArrayOutputStream answer = new ByteArrayOutputStream();
				try (InputStream in = conn.getInputStream()) {
					final byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) {
						answer.write(buf, 0, n);
					}
				}
				// Parsing and applying happen before return. If parsing throws, the catch returns
				// -1, so the chunk is requeued and sent again.
				Dynatrace.applyServerConfiguration(ServerConfiguration.fromJson(answer.toString("UTF-8")));
			} else if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "beacon refused: " + rc);
			}
			return rc;
		} catch (Exception e) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "beacon not sent", e);
			}
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	synchronized void clear() {
		pending.clear();
	}
}
