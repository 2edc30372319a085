/*
 * Activity helpers that return the content root view and the screen rotation, picking the rotation
 * API by Android version.
 */
package com.dynatrace.android.sessionreplay.tracking.utils

import android.app.Activity
import android.os.Build
import android.view.Surface
import android.view.ViewGroup

internal fun Activity.getRootView(): ViewGroup {
    return findViewById(android.R.id.content)!!
}

internal fun Activity.getScreenRotation(): Int {
    // Android 10 and older read the window manager's default display; newer versions use the
    // activity's own display, which may be null, so ROTATION_0 is returned instead.
    return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
        this.windowManager.defaultDisplay.rotation
    } else {
        this.display?.rotation
    } ?: Surface.ROTATION_0
}
