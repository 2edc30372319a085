/*
 * Derives the app's foreground or background state from activity start and stop callbacks. Started
 * activities are kept as a set of ids from ActivityComponentIdentifier. The inForeground flag
 * makes listeners get onForeground once when the first activity starts and onBackground once when
 * the set empties. Listeners sit in a copy-on-write list, so registering during a notification
 * does not disturb the loop.
 */
package com.dynatrace.android.lifecycle.appstate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dynatrace.android.lifecycle.callback.ActivityComponentIdentifier;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the started activities: the first start makes the app foreground, the last stop makes it
 * background. A stop for a configuration change keeps the app in the foreground.
 */
public class ApplicationStateTracker implements Application.ActivityLifecycleCallbacks {

    private final ActivityComponentIdentifier identifier;
    private final List<ApplicationStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Uses a set rather than a counter, so a repeated start or stop of the same instance does not
     * skew the result.
     */
    private final Set<String> startedActivities = new HashSet<>();
    private boolean inForeground = false;

    public ApplicationStateTracker(ActivityComponentIdentifier identifier) {
        this.identifier = identifier;
    }

    public void registerAppStateListener(ApplicationStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(identifier.identify(activity));
        if (!inForeground) {
            inForeground = true;
            for (ApplicationStateListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(identifier.identify(activity));
        // During a configuration change the activity is started again, so the app stays
        // foreground; on a rotation the set empties but no onBackground is sent, and the next
        // start finds inForeground already true.
        if (inForeground && startedActivities.isEmpty() && !activity.isChangingConfigurations()) {
            inForeground = false;
            for (ApplicationStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
