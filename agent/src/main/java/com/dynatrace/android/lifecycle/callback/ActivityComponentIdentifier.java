package com.dynatrace.android.lifecycle.callback;

import android.app.Activity;

/**
 * Gives each activity instance an id made of its class name and identity.
 */
public class ActivityComponentIdentifier {

    public String identify(Activity activity) {
        return activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
    }
}
