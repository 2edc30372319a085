/*
 * Walks a view hierarchy depth-first and hands each EditText, ScrollView/HorizontalScrollView and
 * AbsListView to the matching interceptor from the InterceptorFactory. In React Native apps, the
 * root is also registered with ReactNativeViewInterceptor. That interceptor is given processView,
 * so children that appear later are walked the same way.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.gate.ReplayEventTriggerGate
import com.dynatrace.android.sessionreplay.tracking.interceptors.InterceptorFactory
import com.dynatrace.android.sessionreplay.tracking.interceptors.ViewInterceptor

internal class ViewGroupInterceptor(
    private val interceptorFactory: InterceptorFactory,
    rewalkWindowMs: Long = ReactNativeViewInterceptor.REWALK_WINDOW_MS,
) : ViewInterceptor<ViewGroup> {

    /**
     * rewalkWindowMs is passed through unchanged, and processView is the callback used for
     * children found later.
     */
    private val reactNativeViewInterceptor = ReactNativeViewInterceptor(::processView, rewalkWindowMs)

    override fun interceptView(view: ViewGroup) {
        if (ReplayEventTriggerGate.isReactNative()) {
            reactNativeViewInterceptor.watchForNewReactNativeChildren(view)
        }
        processView(view)
    }

    private fun processView(view: View?) {
        // Null children returned by getChildAt are skipped.
        if (view == null) {
            return
        }

        // Children of an EditText are never visited, because the method returns right after
        // intercepting it.
        if (view is EditText) {
            interceptEditText(view)
            return // Skip further traversal for EditText
        }

        // Scroll views and list views are exclusive branches, but either way the view's children
        // are still walked below.
        if (isScrollingView(view)) {
            interceptScrollingView(view)
        } else if (view is AbsListView) {
            interceptListView(view)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                processView(child)
            }
        }
    }

    private fun isScrollingView(view: View): Boolean = view is HorizontalScrollView || view is ScrollView

    private fun interceptScrollingView(scrollingView: View) {
        DTLogger.tracking("Intercepting scrolling view: $scrollingView")
        interceptorFactory.getViewScrollViewInterceptor().interceptView(scrollingView)
    }

    private fun interceptListView(view: AbsListView) {
        DTLogger.tracking("Intercepting list view: $view")
        interceptorFactory.getListViewScrollInterceptor().interceptListView(view)
    }

    private fun interceptEditText(editText: EditText) {
        DTLogger.tracking("Intercepting Edit text: $editText")
        interceptorFactory.getEditTextInterceptor().interceptView(editText)
    }
}
