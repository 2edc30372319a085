package com.dynatrace.android.lifecycle.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dynatrace.android.agent.TimeLineProvider;
import com.dynatrace.android.lifecycle.LifecycleController;
import com.dynatrace.android.lifecycle.event.ActivityEventType;

/**
 * Creates lifecycle events for activities, keyed by the activity's local class name.
 * <p>
 * The pre-callbacks of <code>create</code>, <code>start</code> and <code>resume</code>
 * start an event, the matching post-callbacks extend its duration. The action is
 * closed after <code>resume</code> has finished and when the activity is paused,
 * stopped or destroyed.
 */
public class DynatraceActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Events and actions are keyed by the activity's local class name, so two live instances of
     * one activity class share the same key.
     */
    private final LifecycleController lifecycleController;

    public DynatraceActivityLifecycleListener(LifecycleController lifecycleController) {
        this.lifecycleController = lifecycleController;
    }

    /**
     * Starts the ON_CREATE event of the activity.
     *
     * @param activity       current activity
     * @param savedInstances bundle
     */
    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstances) {
        // The timestamp is taken in the pre-callback, before the activity's own onCreate runs, so
        // the ON_CREATE event covers the whole creation.
        lifecycleController.createEvent(activity.getLocalClassName(), ActivityEventType.ON_CREATE, TimeLineProvider.getSystemTime());
    }

    /**
     * Extends the duration of the event up to the end of the activity creation.
     *
     * @param activity       current activity
     * @param savedInstances bundle
     */
    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstances) {
        // This only extends an event opened under the same class name, so it relies on the
        // pre-create callback having run first.
        lifecycleController.extendDuration(activity.getLocalClassName(), TimeLineProvider.getSystemTime());
    }

    /**
     * Does not generate any event
     *
     * @param activity       current activity
     * @param savedInstances bundle
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstances) {
        // do nothing
    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Starts the ON_START event of the activity.
     *
     * @param activity
     */
    @Override
    public void onActivityPreStarted(Activity activity) {
        lifecycleController.createEvent(activity.getLocalClassName(), ActivityEventType.ON_START, TimeLineProvider.getSystemTime());
    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Defining the end of the onStart event.
     *
     * @param activity
     */
    @Override
    public void onActivityPostStarted(Activity activity) {
        lifecycleController.extendDuration(activity.getLocalClassName(), TimeLineProvider.getSystemTime());
    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Does not generate any event
     *
     * @param activity
     */
    @Override
    public void onActivityStarted(Activity activity) {
        //do nothing
    }


    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Starts the ON_RESUME event of the activity.
     *
     * @param activity current activity
     */
    @Override
    public void onActivityPreResumed(Activity activity) {
        lifecycleController.createEvent(activity.getLocalClassName(), ActivityEventType.ON_RESUME, TimeLineProvider.getSystemTime());
    }


    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Does not generate any events
     *
     * @param activity current activity
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing
    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Marks the end of the onResume event for the activity and closes the action.
     *
     * @param activity against which the event is triggered
     */
    @Override
    public void onActivityPostResumed(Activity activity) {
        // Extend first so the ON_RESUME event ends at the post-resume time before the action is
        // closed. Swapping these two lines would close the action without the end of the resume
        // phase.
        lifecycleController.extendDuration(activity.getLocalClassName(), TimeLineProvider.getSystemTime());
        lifecycleController.closeAction(activity.getLocalClassName());
    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Generates no event, only closes the action
     *
     * @param activity
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // Pause, stop and destroy each close the action for the same name again, so closeAction is
        // called repeatedly for one activity.
        lifecycleController.closeAction(activity.getLocalClassName());
    }

    /**
     * Implementation of ActivityLifecycleCallback interface
     * Generates no event, only closes the action
     *
     * @param activity
     */
    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleController.closeAction(activity.getLocalClassName());
    }

    /**
     * Implementation of ActivityLifecycleCallback interface
     * Does not generate any event
     *
     * @param activity
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //do nothing
    }

    /**
     * Implementation of ActivityLifecycleCallback interface
     * Generates no event, only closes the action
     *
     * @param activity
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        lifecycleController.closeAction(activity.getLocalClassName());
    }
}
