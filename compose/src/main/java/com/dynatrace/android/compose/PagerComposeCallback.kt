package com.dynatrace.android.compose

import androidx.compose.foundation.pager.PagerState
import com.dynatrace.android.callback.CallbackCore.ListenerActionType
import java.util.WeakHashMap

/**
 * Each composed pager registers its state; a page it settles on other than the last one is
 * reported as a page selection ("Swipe to page 2 (horizontal)").
 */
object PagerComposeCallback {

    private class Pager(val orientation: String, var settledPage: Int)

    private val pagers = WeakHashMap<Any, Pager>()

    @JvmStatic
    fun onPagerComposed(pagerState: Any, orientation: String, useSemantics: Boolean) {
        synchronized(pagers) {
            pagers.getOrPut(pagerState) { Pager(orientation, (pagerState as? PagerState)?.settledPage ?: 0) }
        }
    }

    @JvmStatic
    fun onPageSettled(pagerState: Any, page: Int) {
        val pager = synchronized(pagers) { pagers[pagerState] } ?: return
        if (pager.settledPage == page) return
        pager.settledPage = page
        runAsUserAction(ListenerActionType.PageSelected, "$page (${pager.orientation})") {}
    }
}
