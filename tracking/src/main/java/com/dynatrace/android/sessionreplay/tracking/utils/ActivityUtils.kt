/*
 * Activity helpers: the content root of an activity, its screen rotation read by API level, and a
 * reflective lookup of the activity that is not paused, taken from the framework's internal
 * activity records. The lookup yields null whenever it cannot complete.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.view.Display
import android.view.View
import android.view.ViewGroup

import java.lang.reflect.Field

/**
 * Throws if the content view is missing or is not a ViewGroup.
 */
internal fun Activity.getRootView(): ViewGroup {
    return this.findViewById<View>(android.R.id.content) as ViewGroup
}

internal fun Activity.getScreenRotation(): Int =
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
        windowManager.defaultDisplay.rotation
    } else {
        // Gives rotation 0 when the activity has no display attached.
        display?.rotation ?: 0
    }

@SuppressLint("PrivateApi")
fun getRunningActivityByReflection(): Activity? {
    // Any exception ends the search with null, such as a missing class, a missing field or a null
    // record.
    try {
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val activityThread = activityThreadClass
            .getMethod("currentActivityThread")
            .invoke(null)
        val activitiesField: Field = activityThreadClass.getDeclaredField("mActivities")
        activitiesField.isAccessible = true
        val activities = activitiesField.get(activityThread) as Map<*, *>
        // Returns the first record not marked paused, so the map's iteration order decides which
        // record wins.
        for (activityRecord in activities.values) {
            val activityRecordClass: Class<*> = activityRecord!!.javaClass
            val pausedField: Field = activityRecordClass.getDeclaredField("paused")
            pausedField.isAccessible = true
            if (!pausedField.getBoolean(activityRecord)) {
                val activityField: Field = activityRecordClass.getDeclaredField("activity")
                activityField.isAccessible = true
                return activityField[activityRecord] as Activity
            }
        }
    } catch (e: Exception) {
        // do nothing
    }
    return null
}
