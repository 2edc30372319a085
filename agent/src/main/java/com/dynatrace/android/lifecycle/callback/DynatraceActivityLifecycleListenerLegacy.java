package com.dynatrace.android.lifecycle.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dynatrace.android.agent.TimeLineProvider;
import com.dynatrace.android.lifecycle.LifecycleController;
import com.dynatrace.android.lifecycle.event.ActivityEventType;

/**
 * This class creates life cycle events
 * for starting activities (onCreate, onStart, onResume)
 * and closes the action for
 * - onResume
 * - onPause
 * - onStop
 * - onDestroy
 */
@Deprecated
public class DynatraceActivityLifecycleListenerLegacy implements Application.ActivityLifecycleCallbacks {

    private final LifecycleController lifecycleController;

    public DynatraceActivityLifecycleListenerLegacy(LifecycleController lifecycleController) {
        this.lifecycleController = lifecycleController;
    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Starting event for EventType ON_CREATE, which occurs as the system creates
     * the activity.
     *
     * @param activity current activity
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle activityBundle) {
        // There is no post-callback here, so no duration is extended. The timestamp is taken when
        // this callback fires, not before the activity's onCreate begins.
        lifecycleController.createEvent(activity.getLocalClassName(), ActivityEventType.ON_CREATE, TimeLineProvider.getSystemTime());

    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Starting event for EventType ON_START.
     *
     * @param activity
     */
    @Override
    public void onActivityStarted(Activity activity) {

        // ON_START likewise marks only the moment of this callback, with no end time.
        lifecycleController.createEvent(activity.getLocalClassName(), ActivityEventType.ON_START, TimeLineProvider.getSystemTime());

    }


    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * Starts the ON_RESUME event and closes the action, as the
     * activity is now ready for interaction with the user.
     *
     * @param activity against which the event is started
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // The ON_RESUME event is started and the action is closed right after it, so this event
        // gets no measured duration.
        lifecycleController.createEvent(activity.getLocalClassName(), ActivityEventType.ON_RESUME, TimeLineProvider.getSystemTime());

        lifecycleController.closeAction(activity.getLocalClassName());

    }

    /**
     * Implementation of ActivityLifecycleCallbacks interface
     * generates no event just calls the closeAction to handle the pausing of an action
     *
     * @param activity
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // Pause, stop and destroy all close the action under the same class name, so one activity
        // closes it several times.
        lifecycleController.closeAction(activity.getLocalClassName());
    }


    /**
     * Implementation of ActivityLifecycleCallback interface
     * generates no event just calls the closeAction to handle the stopping of an action
     * @param activity
     */
    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleController.closeAction(activity.getLocalClassName());
    }


    /**
     * Implementation of ActivityLifecycleCallback interface
     * generates no event
     *
     * @param activity
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //does nothing
    }


    /**
     * Implementation of ActivityLifecycleCallback interface
     * generates no event just calls the closeAction
     *
     * @param activity
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        lifecycleController.closeAction(activity.getLocalClassName());
    }


}
