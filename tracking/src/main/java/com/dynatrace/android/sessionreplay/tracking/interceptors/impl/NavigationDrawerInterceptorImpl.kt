/*
 * Forwards each drawer open or close event's view straight to one of two handler functions
 * supplied at construction, keeping no state of its own.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.interceptors.NavigationDrawerInterceptor

class NavigationDrawerInterceptorImpl(
    private val navigationDrawerOpenHandler: (View) -> Unit,
    private val navigationDrawerCloseHandler: (View) -> Unit
) : NavigationDrawerInterceptor {

    override fun interceptNavigationDrawerOpen(view: View) {
        navigationDrawerOpenHandler(view)
    }

    override fun interceptNavigationDrawerClose(view: View) {
        navigationDrawerCloseHandler(view)
    }
}
