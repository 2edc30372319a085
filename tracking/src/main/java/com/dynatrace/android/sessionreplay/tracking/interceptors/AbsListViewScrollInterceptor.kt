/*
 * Declares one hook that attaches scroll handling to an AbsListView, with an optional prior
 * listener.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.widget.AbsListView

interface AbsListViewScrollInterceptor {

    fun interceptListView(view: AbsListView?, originalListener: AbsListView.OnScrollListener? = null, force: Boolean = false)

}
