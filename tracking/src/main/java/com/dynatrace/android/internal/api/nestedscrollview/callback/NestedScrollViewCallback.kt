/*
 * Static entry points, marked @JvmStatic so Java callers need no instance, that send
 * NestedScrollView scroll tracking through one shared NestedScrollInterceptor. Its handler reports
 * each accumulated scroll delta to TrackingManager.trackingApi.trackScroll.
 */
package com.dynatrace.android.internal.api.nestedscrollview.callback

import androidx.core.widget.NestedScrollView
import com.dynatrace.android.internal.api.nestedscrollview.interceptor.NestedScrollInterceptor
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import kotlin.jvm.JvmStatic

object NestedScrollViewCallback {

    private val scrollInterceptor =
        NestedScrollInterceptor(
            trackingHandler = { view, dx, dy ->
                TrackingManager.trackingApi.trackScroll(UIView(view), dx, dy)
            },
        )

    @JvmStatic
    fun setupOverscrollDetection(view: NestedScrollView) {
        scrollInterceptor.setupOverscrollDetection(view)
    }

    @JvmStatic
    fun wrapOnScrollChangeListener(listener: NestedScrollView.OnScrollChangeListener?): NestedScrollView.OnScrollChangeListener {
        return scrollInterceptor.intercept(listener)
    }
}
