package com.dynatrace.android.internal.api.recyclerview.callback

import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.internal.api.recyclerview.interceptor.RecyclerViewReloadInterceptor
import com.dynatrace.android.internal.api.recyclerview.interceptor.RecyclerViewScrollInterceptor
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.utils.Debouncer
import kotlin.jvm.JvmStatic

/**
 * Static entry points. Scroll tracking is attached by addOnScrollListener and reload tracking by
 * setAdapter.
 */
object RecyclerViewCallback {

    private const val DELAY_MS = 100L

    /**
     * A single debouncer is shared by every RecyclerView rather than kept per view.
     */
    private val debouncer = Debouncer()

    private val scrollInterceptor =
        RecyclerViewScrollInterceptor(
            trackingHandler = { view, dx, dy ->
                TrackingManager.trackingApi.trackScroll(UIView(view), dx, dy)
            },
        )

    /**
     * Reload reports go through the shared debouncer with the 100 ms delay.
     */
    private val tableReloadInterceptor =
        RecyclerViewReloadInterceptor(
            { view ->
                debouncer.debounce(DELAY_MS) {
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
        // A null adapter gets no reload interception, so clearing the adapter is never tracked.
        if (adapter != null) {
            DTLogger.tracking("Intercepting RecyclerView reload: $recyclerView")
            tableReloadInterceptor.intercept(recyclerView, adapter)
        }
    }
}
