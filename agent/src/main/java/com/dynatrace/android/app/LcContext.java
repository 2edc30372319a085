package com.dynatrace.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dynatrace.android.agent.EventType;
import com.dynatrace.android.agent.LcAction;
import com.dynatrace.android.agent.data.LcState;

/**
 * Follows the activities of the app: passes their lifecycle states to {@link LcUtility} (for the
 * foreground/background state) and times the app start, from the agent start to the first
 * resumed activity.
 */
public final class LcContext implements Application.ActivityLifecycleCallbacks {

	private static final LcContext theInstance = new LcContext();

	private LcAction appStartAction;

	private LcContext() {
	}

	public static LcContext getInstance() {
		return theInstance;
	}

	/**
	 * Opens the app start action and starts following the activities.
	 */
	public synchronized void start(Application application) {
		appStartAction = LcAction.createAction(application.getClass().getSimpleName(), EventType.APP_START, null);
		application.registerActivityLifecycleCallbacks(this);
	}

	public String getId(Activity activity) {
		return activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
	}

	public synchronized void cleanUpAppStart(LcAction action) {
		if (appStartAction == action) {
			appStartAction = null;
		}
	}

	/**
	 * Display actions are held and closed by the lifecycle controller; nothing is kept here.
	 */
	public void cleanUpDisplay(LcAction action) {
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		synchronized (this) {
			if (appStartAction != null) {
				appStartAction.setActivityName(activity.getLocalClassName());
			}
		}
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityCreate);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityStart);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityResume);
		final LcAction appStart;
		synchronized (this) {
			appStart = appStartAction;
		}
		if (appStart != null) {
			appStart.leaveAction();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityPause);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityStop);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		LcUtility.getInstance().setActivityStateChange(activity, LcState.onActivityDestroy);
	}
}
