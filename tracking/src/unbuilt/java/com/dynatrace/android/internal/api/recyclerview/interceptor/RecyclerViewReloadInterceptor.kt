/*
 * Reports a RecyclerView to trackingHandler after its adapter's data changes, once the view has
 * been laid out with a nonzero size. intercept stores the adapter-to-view pair in a shared cache,
 * builds a closure that holds only a weak reference to the adapter, and registers an observer that
 * runs that closure on every change notification. The closure looks up the cached view each time
 * it runs and defers tracking to the next global layout that has a measured size.
 */
package com.dynatrace.android.internal.api.recyclerview.interceptor

import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache
import java.lang.ref.WeakReference

class RecyclerViewReloadInterceptor(
    private val trackingHandler: (View) -> Unit,
) {
    // cache to not intercept the same adapter twice if it is assigned to multiple views
    private val interceptedAdapters = InterceptionCache<Adapter<*>, RecyclerView>()

    fun intercept(
        recyclerView: RecyclerView,
        adapter: Adapter<*>,
    ) {
        // Returning before set means the cache keeps the first view an adapter was seen with, and
        // the adapter gets only one observer.
        if (interceptedAdapters.containsKey(adapter)) {
            return
        }
        interceptedAdapters.set(adapter, recyclerView)
        // The closure ends up inside the adapter's own observer, so reaching the adapter only
        // through a WeakReference adds no strong reference back to it.
        val handler = tableReloadDataChangedHandler(
            trackingHandler = trackingHandler,
            interceptedAdapters = interceptedAdapters,
            adapterRef = WeakReference(adapter),
        )
        adapter.registerAdapterDataObserver(RecyclerViewTableReloadDataSetObserver(trackingHandler = handler))
        // An adapter that already holds items may never send a change notification, so tracking
        // runs once right away.
        if (adapter.itemCount > 0) {
            DTLogger.tracking("RecyclerView track: more than 0")
            handler.invoke()
        }
    }

    private fun tableReloadDataChangedHandler(
        trackingHandler: (View) -> Unit,
        interceptedAdapters: InterceptionCache<Adapter<*>, RecyclerView>,
        adapterRef: WeakReference<Adapter<*>>,
    ): () -> Unit {
        return {
            val adapter = adapterRef.get()
            if (adapter != null) {
                // The view is looked up at run time rather than captured, so a missing cache entry
                // simply skips tracking.
                val actualTable = interceptedAdapters[adapter]
                // wait until the view has been measured before tracking it
                if (actualTable != null) actualTable.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener stays attached through layouts with zero measured size and
                        // removes itself on the first layout where both are positive; if the
                        // laid-out width or height is still zero then, nothing is tracked.
                        if (actualTable.measuredWidth > 0 && actualTable.measuredHeight > 0) {
                            actualTable.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            if (actualTable.width > 0 && actualTable.height > 0) {
                                trackingHandler.invoke(actualTable)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Every kind of change runs the same handler, and positions and counts are ignored; each
     * notification adds a new layout listener.
     */
    private class RecyclerViewTableReloadDataSetObserver(
        private val trackingHandler: () -> Unit,
    ) : AdapterDataObserver() {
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
}
