package com.dynatrace.android.internal.api.recyclerview.interceptor

import androidx.recyclerview.widget.RecyclerView
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.OverscrollDetector

/**
 * [OverscrollDetector] for a [RecyclerView], observing its touches with an item touch listener.
 */
internal class RecyclerViewOverscrollDetector(private val recyclerView: RecyclerView) : OverscrollDetector {
    override fun attach(onStateChanged: (Boolean) -> Unit) {
        recyclerView.addOnItemTouchListener(OverscrollItemTouchListener(recyclerView, onStateChanged))
    }
}
