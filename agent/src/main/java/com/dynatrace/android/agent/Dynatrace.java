/*
 * Static entry point of the agent. startup runs under the class monitor and, once, sets up
 * AdkSettings, Core with a BeaconSender, privacy rules, session replay, the crash listener,
 * flushing on background and lifecycle tracking, and then starts sending. Capture status combines
 * started with the server configuration's capture flag. Recording methods check it before building
 * a segment. Each successful beacon answer arrives through applyServerConfiguration.
 */
package com.dynatrace.android.agent;

import android.app.Application;
import android.location.Location;
import android.os.Build;
import android.webkit.WebView;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.ConfigurationPreset;
import com.dynatrace.android.agent.conf.InternalUserPrivacyOptions;
import com.dynatrace.android.agent.conf.PrivacyRules;
import com.dynatrace.android.agent.conf.UserPrivacyOptions;
import com.dynatrace.android.agent.conf.ServerConfiguration;
import com.dynatrace.android.agent.crash.CrashCatcher;
import com.dynatrace.android.agent.crash.CrashListener;
import com.dynatrace.android.agent.crash.CrashProcessor;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.metrics.AndroidMetrics;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.app.LcContext;
import com.dynatrace.android.app.LcUtility;
import com.dynatrace.android.lifecycle.LifecycleControllerImpl;
import com.dynatrace.android.lifecycle.appstate.ApplicationStateListener;
import com.dynatrace.android.lifecycle.callback.DynatraceActivityLifecycleListener;
import com.dynatrace.android.lifecycle.callback.DynatraceActivityLifecycleListenerLegacy;

/**
 * The agent's public API: start-up, manual actions, errors, crashes, visits and the request tag.
 * The int results are status codes: 2 when taken, 1 when nothing was recorded.
 */
public final class Dynatrace {

	private static final String LOGTAG = Global.LOG_PREFIX + Dynatrace.class.getSimpleName();
	private static final String REQUEST_TAG_HEADER = "x-dtx-tag";

	private static volatile boolean started;

	private Dynatrace() {
	}

	/**
	 * Starts monitoring with the given configuration: session, beacon sending, app start and
	 * activity lifecycle tracking. Later calls do nothing.
	 */
	public static synchronized void startup(Application application, Configuration configuration) {
		if (started || application == null || configuration == null) {
			return;
		}
		// Settings come first, so AdkSettings.appIdEncoded and Global.DEBUG are set before
		// anything builds tags or logs.
		AdkSettings.getInstance().start(application, configuration);
		final BeaconSender sender = new BeaconSender(configuration);
		Core.start(sender);
		// From here getCaptureStatus can be true. Core already holds the sender, so events
		// recorded by the steps below are queued, and they are posted once sender.start runs at
		// the end.
		started = true;
		AdkSettings.getInstance().privacyRules = new PrivacyRules(InternalUserPrivacyOptions
				.withCrashReplayOptedIn(UserPrivacyOptions.builder(), configuration.userOptIn).build());
		SessionReplayComponents.agentStarted(application, new ConfigurationPreset().getSessionReplayComponentProvider(),
				configuration, AdkSettings.getInstance().getServerConfiguration(), AdkSettings.getInstance().privacyRules);
		Session.determineActiveSession(false, false);
		if (configuration.crashReporting) {
			CrashCatcher.registerUncaughtExceptionListener(new CrashListener() {
				@Override
				public void notifyJavaCrash(Thread thread, Throwable exception) {
					final CrashProcessor crash = new CrashProcessor(exception);
					// CrashProcessor extracts the details, and reportCrash then sends them on the
					// crashing thread.
					reportCrash(crash.getExClassName(), crash.getReason(), crash.getStackTrace());
				}

				@Override
				public void notifyCustomCrash(String platformType, String crashName, String reason, String stacktrace) {
					reportCrash(crashName, reason, stacktrace);
				}
			});
		}
		LcUtility.getInstance().registerAppStateListener(new ApplicationStateListener() {
			@Override
			public void onForeground() {
			}

			@Override
			public void onBackground() {
				// flushEvents queues a send on the sender thread and returns without waiting.
				Core.flushEvents();
			}
		});
		if (configuration.applicationMonitoring) {
			LcContext.getInstance().start(application);
		}
		if (configuration.activityMonitoring) {
			// API level Q and above use one listener class and older levels the legacy one, each
			// with a new LifecycleControllerImpl.
			application.registerActivityLifecycleCallbacks(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					? new DynatraceActivityLifecycleListener(new LifecycleControllerImpl())
					: new DynatraceActivityLifecycleListenerLegacy(new LifecycleControllerImpl()));
		}
		// The interval comes from the default configuration, and this schedule is not changed by
		// configurations received later.
		sender.start(ServerConfiguration.DEFAULT.getSendIntervalSec());
		Utility.zlogI(LOGTAG, "agent " + Version.getFullVersion() + " started for " + configuration.appIdEncoded);
	}

	/**
	 * @return true while the agent runs and the server lets it capture
	 */
	public static boolean getCaptureStatus() {
		// Until the first answer, the capture flag comes from ServerConfiguration.DEFAULT.
		return started && AdkSettings.getInstance().getServerConfiguration().isCapture();
	}

	static void applyServerConfiguration(ServerConfiguration serverConfiguration) {
		// The old id is read before the update, because setServerConfiguration overwrites
		// serverId.
		final int oldServerId = AdkSettings.getInstance().serverId;
		AdkSettings.getInstance().setServerConfiguration(serverConfiguration);
		if (!serverConfiguration.isCapture()) {
			// With capture off, every queued event is discarded. The shown caller is a beacon
			// post, which runs only after startup has given Core its sender.
			Core.getSender().clear();
		}
		if (oldServerId != serverConfiguration.getServerId()) {
			SessionReplayComponents.serverIdForceChanged(serverConfiguration.getServerId());
		}
		SessionReplayComponents.serverConfigurationChanged(serverConfiguration);
	}

	public static DTXAction enterAction(String actionName) {
		return enterAction(actionName, null);
	}

	/**
	 * Opens an action, as a child of the given parent when that is still open.
	 */
	public static DTXAction enterAction(String actionName, DTXAction parent) {
		// A finalized parent, or a DTXAction that is not a DTXActionImpl, counts as no parent, so
		// the action becomes a root with parent tag 0.
		final DTXActionImpl parentImpl = parent instanceof DTXActionImpl && !((DTXActionImpl) parent).isFinalized()
				? (DTXActionImpl) parent : null;
		// A child takes its parent's session and server id, so nested actions stay in their root's
		// session even if the active session has changed.
		final Session session = parentImpl != null ? parentImpl.session : Session.determineActiveSession(false, false);
		final int serverId = parentImpl != null ? parentImpl.serverId : AdkSettings.getInstance().serverId;
		final DTXActionImpl action = new DTXActionImpl(actionName, EventType.ACTION_MANUAL,
				parentImpl != null ? parentImpl.getTagId() : 0, session, serverId);
		if (parentImpl != null) {
			action.parentAction = parentImpl;
			action.numberOfParentActions = parentImpl.numberOfParentActions + 1;
			parentImpl.addChildEvent(action);
		}
		// The action is pushed and returned even with capture off. Core.addEvent then returns
		// null, and the action's reports give 1.
		ActionThreadLocal.addAction(action);
		Core.addEvent(actionName, 1, action.getParentTagId(), action, session, serverId);
		return action;
	}

	/**
	 * Sends the recorded events now.
	 */
	public static void flushEvents() {
		Core.flushEvents();
	}

	public static int reportError(String errorName, int errorCode) {
		if (!getCaptureStatus()) {
			return DTXActionImpl.RC_NOT_RECORDED;
		}
		// Type code 7 with parent 0, so errors reported here are not attached to any action.
		final CustomSegment segment = new CustomSegment(errorName, 7, EventType.ERROR_CODE, 0,
				Session.determineActiveSession(false, false), AdkSettings.getInstance().serverId);
		segment.value = String.valueOf(errorCode);
		Core.saveSegment(segment);
		return DTXActionImpl.RC_OK;
	}

	/**
	 * Records a crash (class name, reason, stack trace) and sends it right away.
	 */
	public static void reportCrash(String crashName, String reason, String stacktrace) {
		if (!getCaptureStatus()) {
			return;
		}
		final CustomSegment segment = new CustomSegment(crashName, 9, EventType.CRASH, 0,
				Session.determineActiveSession(false, false), AdkSettings.getInstance().serverId) {
			@Override
			public StringBuilder createEventData() {
				return super.createEventData()
						.append("&rs=").append(Utility.urlEncode(reason))
						.append("&st=").append(Utility.urlEncode(stacktrace));
			}
		};
		Core.saveSegment(segment);
		// Sends on the calling thread rather than the scheduler, so the crash beacon goes out
		// before the process dies. It waits if a send already holds sendLock.
		Core.getSender().sendNow();
	}

	public static int setGpsLocation(Location location) {
		if (location == null) {
			return DTXActionImpl.RC_NOT_RECORDED;
		}
		// The same object is kept for beacons in AdkSettings and as
		// AndroidMetrics.mockDeviceLocation.
		AdkSettings.getInstance().location = AndroidMetrics.getInstance().mockDeviceLocation = location;
		return DTXActionImpl.RC_OK;
	}

	/**
	 * Ends the current visit after sending its events; the next event starts a new visit.
	 */
	public static int endVisit() {
		if (!started) {
			return DTXActionImpl.RC_NOT_RECORDED;
		}
		// Only queues a send, so the post may run after endSession. Queued events stay keyed by
		// their Session object.
		Core.flushEvents();
		// Read before endSession, so session replay is told about the session that ended.
		final Session ended = Session.currentSession();
		Session.endSession();
		SessionReplayComponents.sessionStatusChanged(ended, AdkSettings.getInstance().getServerConfiguration());
		return DTXActionImpl.RC_OK;
	}

	public static String getRequestTagHeader() {
		return REQUEST_TAG_HEADER;
	}

	/**
	 * Lets the JavaScript in the WebView reach the agent through the bridge "DTXAndroidAgent".
	 */
	public static boolean instrumentWebView(WebView webView) {
		return JsNativeBridge.getInstance().registerWebView(webView);
	}
}
