/*
 * Tells the tracking handler about a RecyclerView each time its adapter reports a change to its
 * contents, once that view has been laid out with a real size. intercept records which
 * RecyclerView each adapter belongs to in a shared cache and registers one data observer per
 * adapter. When a change arrives, the observer reaches the adapter through a weak reference and
 * looks up its current view in the cache, so a later remapping takes effect at once. Each change
 * adds a global layout listener that removes itself after the first layout pass with a positive
 * measured size.
 */
package com.dynatrace.android.internal.api.recyclerview.interceptor

import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache
import java.lang.ref.WeakReference

internal class RecyclerViewReloadInterceptor(private val trackingHandler: (View) -> Unit) {
    /**
     * Maps each adapter to the RecyclerView it reports on; if an adapter is already a key, an
     * observer has already been registered for it.
     */
    private val interceptedAdapters =
        InterceptionCache<RecyclerView.Adapter<*>, RecyclerView>()

    /**
     * Sends every kind of change notification (full change, range change, insert, remove, move) to
     * the same handler and ignores the positions and counts.
     */
    private inner class RecyclerViewTableReloadDataSetObserver(private val trackingHandler: () -> Unit) :
        RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            trackingHandler.invoke()
        }

        override fun onItemRangeChanged(
            positionStart: Int,
            itemCount: Int,
        ) {
            super.onItemRangeChanged(positionStart, itemCount)
            trackingHandler.invoke()
        }

        override fun onItemRangeInserted(
            positionStart: Int,
            itemCount: Int,
        ) {
            super.onItemRangeInserted(positionStart, itemCount)
            trackingHandler.invoke()
        }

        override fun onItemRangeRemoved(
            positionStart: Int,
            itemCount: Int,
        ) {
            super.onItemRangeRemoved(positionStart, itemCount)
            trackingHandler.invoke()
        }

        override fun onItemRangeMoved(
            fromPosition: Int,
            toPosition: Int,
            itemCount: Int,
        ) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount)
            trackingHandler.invoke()
        }
    }

    fun intercept(
        recyclerView: RecyclerView,
        adapter: RecyclerView.Adapter<*>,
    ) {
        // Each adapter gets one observer. A later call with the same adapter and another
        // RecyclerView moves the mapping to that RecyclerView.
        if (interceptedAdapters.containsKey(adapter)) {
            interceptedAdapters[adapter] = recyclerView
            return
        }

        interceptedAdapters[adapter] = recyclerView

        // The closure holds the adapter only weakly and reads the view from the cache on each
        // call, so it picks up remappings made by later intercept calls.
        val scopedTrackingHandler =
            tableReloadDataChangedHandler(
                trackingHandler,
                interceptedAdapters,
                WeakReference(adapter),
            )

        adapter.registerAdapterDataObserver(
            RecyclerViewTableReloadDataSetObserver(scopedTrackingHandler),
        )

        // Adapters that already hold items get one tracking pass straight away, because the
        // observer only sees changes made after it is registered.
        if (adapter.itemCount > 0) {
            DTLogger.tracking("RecyclerView track: more than 0")
            scopedTrackingHandler()
        }
    }

    /**
     * The returned callback does nothing if the adapter has been collected or has no cached view.
     */
    private fun tableReloadDataChangedHandler(
        trackingHandler: (View) -> Unit,
        interceptedAdapters: InterceptionCache<RecyclerView.Adapter<*>, RecyclerView>,
        adapter: WeakReference<RecyclerView.Adapter<*>>,
    ): () -> Unit = {
        adapter.get()?.let { a ->
            interceptedAdapters[a]?.let { view ->
                // Tracking is deferred until the view has been measured with a non-empty size.
                view.viewTreeObserver.addOnGlobalLayoutListener(
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // The listener stays until a layout pass gives positive measured
                            // dimensions. It is then removed even if the laid-out width or height
                            // is still zero, and in that case this change is not tracked.
                            if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                if (view.width > 0 && view.height > 0) {
                                    trackingHandler(view)
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
