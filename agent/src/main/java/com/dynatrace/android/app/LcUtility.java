/*
 * Singleton that keeps the last lifecycle state of each activity, keyed by LcContext id, and
 * decides when the application switches between foreground and background, notifying registered
 * ApplicationStateListeners. setActivityStateChange records each state. After a background switch,
 * the next start or resume fires onForeground. A stop runs isAppGoingBg, fires onBackground if it
 * returns true, and then drops the activity from the table. isAppGoingBg checks the top running
 * task via ActivityManager and falls back to finishing/root flags plus the tracked states when no
 * task list is available.
 */
package com.dynatrace.android.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.data.LcState;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.lifecycle.appstate.ApplicationStateListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public final class LcUtility {
	private static final String LOGTAG = Global.LOG_PREFIX + LcUtility.class.getSimpleName();

	private static final LcUtility theInstance = new LcUtility();
	/**
	 * Static table shared by all calls. An entry exists from an activity's first recorded state
	 * until its stop.
	 */
	private static final Hashtable<String, LcState> activityState = new Hashtable<>();
	/**
	 * No duplicate check: a listener registered twice is notified twice.
	 */
	private ArrayList<ApplicationStateListener> applicationStatelisteners = new ArrayList<>(2);
	/**
	 * True after a stop judged the app to be in the background; cleared by the next start or
	 * resume.
	 */
	private boolean applInBg = false;

	private LcUtility() {
	}

	public static LcUtility getInstance() {
		return theInstance;
	}

	public void registerAppStateListener(final ApplicationStateListener handler) {
		if (applicationStatelisteners != null) {
			applicationStatelisteners.add(handler);
		}
	}

	/* package */
	void setActivityStateChange(final Activity activity, final LcState state) {
		if (activity == null || state == null)
			return;

		final String id = LcContext.getInstance().getId(activity);
		// The state is stored before the switch, so on stop isAppGoingBg already sees this
		// activity as onActivityStop.
		activityState.put(id, state);
		final String debugFormat = "%s %s";
		final String activityName = activity.getClass().getSimpleName();
		switch (state) {
			case onActivityCreate:
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, String.format(debugFormat, activityName, state));
				break;
			case onActivityStart:
				//FALL_THROUGH
			case onActivityResume:
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, String.format(debugFormat, activityName, state));
				// Start and resume both lead here, but only the first one after a background
				// switch notifies, because the flag is cleared.
				if (applInBg) {
					for (ApplicationStateListener listener : applicationStatelisteners) {
						listener.onForeground();
					}
					applInBg = false;
				}
				break;
			case onActivityPause:
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, String.format(debugFormat, activityName, state));
				break;
			case onActivityStop:
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, String.format(debugFormat, activityName, state));
				// isAppGoingBg also writes applInBg itself; the assignment here stores the same
				// value.
				applInBg = isAppGoingBg(activity.getApplicationContext(), activity.isFinishing(), activity.isTaskRoot());
				if (applInBg) {
					for (ApplicationStateListener listener : applicationStatelisteners) {
						listener.onBackground();
					}
				}
				// The stopped activity is removed only after the background check, so the
				// fallback's size count still includes it.
				activityState.remove(id);
				break;
			default:
				break;
		}
	}

	/**
	 * Once getRunningTasks throws, this stays false and every later check uses the flag-based
	 * fallback.
	 */
	private boolean tryGetTask = true;

	@SuppressLint("NewApi")
	private boolean isAppGoingBg(final Context context, final boolean actIsFinishing, final boolean actIsRoot) {

		boolean bg = false;
		List<ActivityManager.RunningTaskInfo> rtiList = null;

		if (tryGetTask) {
			final ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityMgr != null) {
				try {
					// Requests at most one task, the current top task.
					rtiList = activityMgr.getRunningTasks(1);
				} catch (final Exception exc) {
					// exception will be thrown only once, because the flag is reset to false here
					tryGetTask = false;
					// no logging
				}
			}
		}

		if (rtiList != null && !rtiList.isEmpty()) {
			final ComponentName topActivity = rtiList.get(0).topActivity;

			// A top activity from another package means this app has left the foreground.
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				bg = true;
			} else {
				// If the top task is this app and the stopping activity is finishing, the result
				// is foreground. Otherwise it is background only if every tracked activity is in
				// onActivityStop.
				bg = !actIsFinishing;
				if (bg) {
					final Enumeration<LcState> states = activityState.elements();
					LcState state;
					while (states.hasMoreElements()) {
						state = states.nextElement();
						// any tracked activity that is not stopped means the app stays in the foreground
						if (!state.equals(LcState.onActivityStop)) {
							bg = false;
							break;
						}
					}
				}
			}
		} else {
			bg = isAppGoingBg(actIsFinishing, actIsRoot);
		}
		// The result is stored in applInBg as well as returned.
		return applInBg = bg;
	}

	/**
	 * Fallback when the running tasks cannot be retrieved.
	 */
	private boolean isAppGoingBg(final boolean actIsFinishing, final boolean actIsRoot) {
		boolean rootTaskEnding = false;
		// Starts as true, so an empty state table counts as background.
		boolean bg = true;
		rootTaskEnding = actIsFinishing && actIsRoot; // if true this indicates an exit of the whole app

		// a finishing root activity is only treated as an app exit if at most one activity is still tracked
		if (rootTaskEnding && activityState.size() <= 1) {
			if (Global.DEBUG)
				Utility.zlogD(LOGTAG, "App is exiting");
			return true;

		} else {
			final Enumeration<LcState> states = activityState.elements();
			LcState state;
			while (states.hasMoreElements()) {

				state = states.nextElement();
				// any tracked activity that is not stopped means the app stays in the foreground
				if (!state.equals(LcState.onActivityStop)) {
					bg = false;
					break;
				}
			}
			return bg;
		}
	}
}
