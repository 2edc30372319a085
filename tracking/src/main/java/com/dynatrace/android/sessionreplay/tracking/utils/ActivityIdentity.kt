/*
 * Pairs an activity's component class name with its identity hash code, telling apart instances of
 * one class.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import android.app.Activity

import kotlin.Pair

internal object ActivityIdentity {
    fun activityInfoPair(activity: Activity) : Pair<String, Int> {
        return Pair(activity.componentName.className, System.identityHashCode(activity))
    }
}
