/*
 * Declares one hook that receives a root view, a decor view and a window.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.view.View
import android.view.Window

interface KeyboardInterceptor {

    fun intercept(rootView: View, decorView: View, window: Window)

}
