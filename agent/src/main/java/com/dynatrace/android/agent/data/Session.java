package com.dynatrace.android.agent.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.SessionReplayComponents;
import com.dynatrace.android.agent.conf.PrivacyRules;
import com.dynatrace.android.agent.TimeLineProvider;

import java.security.SecureRandom;

/**
 * A visit of the app: the visitor id (kept for the installation), the session id (counted up per
 * new session), its start time and its self-monitoring budget. One session is active at a time.
 */
public class Session {

	private static final String PREFS = "com.dynatrace.android.agent.session";
	private static final int SELF_MONITORING_LIMIT = 10;

	private static volatile Session current;

	public final long visitorId;
	public final long sessionId;
	public final long startTime;
	public volatile boolean isActive = true;
	public int sequenceNumber = 1;
	public final PrivacyRules privacyRules;
	private int selfMonitoringEvents;

	Session(long visitorId, long sessionId, long startTime, PrivacyRules privacyRules) {
		this.privacyRules = privacyRules;
		this.visitorId = visitorId;
		this.sessionId = sessionId;
		this.startTime = startTime;
	}

	/**
	 * @param startNewSession ends the current session and starts a new one
	 * @param internalEvent   the caller records an agent-internal event
	 * @return the active session; a new one when none is active
	 */
	public static synchronized Session determineActiveSession(boolean startNewSession, boolean internalEvent) {
		if (current == null || !current.isActive || startNewSession) {
			if (current != null) {
				current.isActive = false;
			}
			current = createSession(AdkSettings.getInstance().getContext());
			SessionReplayComponents.newSessionStarted(current, AdkSettings.getInstance().serverId);
		}
		return current;
	}

	public static Session determineActiveSessionForInternalEvent() {
		return determineActiveSession(false, true);
	}

	public static Session currentSession() {
		final Session session = current;
		return session != null ? session : determineActiveSession(false, false);
	}

	/**
	 * Ends the active session; the next event starts a new one.
	 */
	public static synchronized void endSession() {
		if (current != null) {
			current.isActive = false;
		}
	}

	private static Session createSession(Context context) {
		long visitorId = 0;
		long sessionId = 0;
		SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			visitorId = prefs.getLong("visitorId", 0);
			sessionId = prefs.getLong("sessionId", 0);
		}
		if (visitorId == 0) {
			visitorId = new SecureRandom().nextLong() & Long.MAX_VALUE;
		}
		sessionId++;
		if (prefs != null) {
			prefs.edit().putLong("visitorId", visitorId).putLong("sessionId", sessionId).apply();
		}
		return new Session(visitorId, sessionId, TimeLineProvider.getSystemTime(), AdkSettings.getInstance().privacyRules);
	}

	/**
	 * @return milliseconds since the session started
	 */
	public long getRunningTime() {
		return TimeLineProvider.getSystemTime() - startTime;
	}

	public synchronized boolean isSelfMonitoringLimitReached() {
		return selfMonitoringEvents >= SELF_MONITORING_LIMIT;
	}

	public synchronized void addSelfMonitoringEvent() {
		selfMonitoringEvents++;
	}
}
