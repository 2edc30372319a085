/*
 * Declares callbacks for a navigation drawer view opening and closing.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.view.View

interface NavigationDrawerInterceptor {

    fun interceptNavigationDrawerOpen(view: View)

    fun interceptNavigationDrawerClose(view: View)
}
