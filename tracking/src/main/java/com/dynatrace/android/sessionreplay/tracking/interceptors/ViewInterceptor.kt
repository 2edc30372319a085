/*
 * Declares a single hook applied to a view whose type is narrowed by T.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.view.View

interface ViewInterceptor<T : View> {

    fun interceptView(view: T)

}
