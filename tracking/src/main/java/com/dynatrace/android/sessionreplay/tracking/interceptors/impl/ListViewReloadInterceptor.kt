/*
 * Reports a list-style view to a tracking callback whenever its adapter's data changes. The view
 * is reported only after its next layout leaves it with a positive size. The adapter and view are
 * held weakly by the handler that an adapter data-set observer invokes. Each invocation adds a
 * one-shot layout listener that reports the view once.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import android.view.ViewTreeObserver
import android.widget.Adapter

import com.dynatrace.android.sessionreplay.tracking.interceptors.ReloadInterceptor

import java.lang.ref.WeakReference

class ListViewReloadInterceptor(private val trackingHandler: (view: View) -> Unit) : ReloadInterceptor<View> {
    override fun interceptTableReload(
        adapter: Adapter,
        view: View,
    ) {
        val handler =
            tableReloadDataChangedHandler(
                trackingHandler,
                WeakReference(adapter),
                WeakReference(view),
            )
        // The handler runs on every data-set notification, and each run adds its own one-shot
        // layout listener.
        adapter.registerDataSetObserver(DynatraceTableReloadDataSetObserver(handler))

        // possibly trigger handler once, because we might have missed a dataSetChanged notification
        if (adapter.count > 0) {
            // An empty adapter is not reported here; the observer registered above reports it once
            // its data changes.
            handler()
        }
    }

    private fun tableReloadDataChangedHandler(
        trackingHandler: (View) -> Unit,
        interceptedAdapter: WeakReference<Adapter>,
        view: WeakReference<View>,
    ): () -> Unit = {
        interceptedAdapter.get()?.let {
            // If the adapter or the view has been collected, the handler does nothing.
            view.get()?.let { viewCopy ->
                /**
                 * Waits for a layout pass that leaves the view measured, then removes itself
                 * and tracks the view once.
                 */
                val observer =
                    object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // make sure that the layout pass is done
                            if (viewCopy.measuredWidth > 0 && viewCopy.measuredHeight > 0) {
                                // The listener is removed as soon as the view is measured, even
                                // when the size check below fails, so each handler call reports at
                                // most once.
                                viewCopy.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                // make sure that the view has positive bounds (valid for snapshot)
                                if (viewCopy.width > 0 && viewCopy.height > 0) {
                                    trackingHandler(viewCopy)
                                }
                            }
                        }
                    }
                viewCopy.viewTreeObserver.addOnGlobalLayoutListener(observer)
            }
        }
    }
}
