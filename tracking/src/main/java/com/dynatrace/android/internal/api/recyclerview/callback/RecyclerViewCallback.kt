/*
 * Static entry points that attach RecyclerView tracking. addOnScrollListener hands the view to a
 * shared scroll interceptor that reports deltas via trackScroll. setAdapter hands a non-null
 * adapter to a reload interceptor, whose callback reports trackTableReload after a per-view
 * debounce.
 */
package com.dynatrace.android.internal.api.recyclerview.callback

import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.internal.api.recyclerview.interceptor.RecyclerViewReloadInterceptor
import com.dynatrace.android.internal.api.recyclerview.interceptor.RecyclerViewScrollInterceptor
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.utils.Debouncer
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

object RecyclerViewCallback {

    private const val DELAY_MS = 100L

    /**
     * Each RecyclerView has its own debouncer, so one view's reload never cancels another's.
     */
    private val debouncers = WeakHashMap<Any, Debouncer>()

    /**
     * The lock is needed because one map serves every view and WeakHashMap is not thread-safe;
     * getOrPut creates a view's Debouncer on first use and reuses it after that.
     */
    private fun debouncerFor(view: Any): Debouncer =
        synchronized(debouncers) { debouncers.getOrPut(view) { Debouncer() } }

    private val scrollInterceptor =
        RecyclerViewScrollInterceptor(
            trackingHandler = { view, dx, dy ->
                TrackingManager.trackingApi.trackScroll(UIView(view), dx, dy)
            },
        )

    /**
     * Reload reports go through each view's own debouncer with the 100 ms delay.
     */
    private val tableReloadInterceptor =
        RecyclerViewReloadInterceptor(
            { view ->
                debouncerFor(view).debounce(DELAY_MS) {
                    TrackingManager.trackingApi.trackTableReload(UIView(view))
                }
            },
        )

    @JvmStatic
    fun addOnScrollListener(recyclerView: RecyclerView) {
        DTLogger.tracking("Intercepting RecyclerView scroll: $recyclerView")
        scrollInterceptor.intercept(recyclerView)
    }

    @JvmStatic
    fun setAdapter(
        recyclerView: RecyclerView,
        adapter: RecyclerView.Adapter<*>?,
    ) {
        // A null adapter is ignored, so clearing an adapter installs no reload interception.
        if (adapter != null) {
            DTLogger.tracking("Intercepting RecyclerView reload: $recyclerView")
            tableReloadInterceptor.intercept(recyclerView, adapter)
        }
    }
}
