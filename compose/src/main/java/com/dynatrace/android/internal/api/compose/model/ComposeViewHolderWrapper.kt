/*
 * Keeps an ordered list of holders for Compose views. A holder is added after a view has been laid
 * out under a DecorView root, and one is removed on detach. onAttachedToWindow registers a global
 * layout listener that waits for a non-empty measured size. It then builds and initialises a
 * holder from the root view, its window and the layout info before appending it. The newest holder
 * sits last, so last and get() read it.
 */
package com.dynatrace.android.internal.api.compose.model

import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import androidx.compose.ui.layout.LayoutInfo
import com.dynatrace.android.sessionreplay.tracking.screenshot.getWindow

class ComposeViewHolderWrapper {

    private val composeViewHolderList = mutableListOf<ComposeViewHolder>()

    val last: ViewHolder? get() = composeViewHolderList.lastOrNull()?.get()

    /**
     * Throws NoSuchElementException when no holder is attached; use last for a null-safe
     * read.
     */
    fun get() = composeViewHolderList.last()

    fun onAttachedToWindow(androidComposeView: View, layoutInfo: LayoutInfo) {
        androidComposeView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Wait until the view has been measured with a non-empty size
                    if (androidComposeView.measuredWidth <= 0 || androidComposeView.measuredHeight <= 0) {
                        // The listener stays registered and retries on a later layout pass until
                        // both sizes are positive.
                        return
                    }

                    androidComposeView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    if (androidComposeView.rootView.javaClass.simpleName != "DecorView") {
                        // The listener is already removed here, so a root that is not a DecorView
                        // is never retried.
                        return
                    }

                    val view = androidComposeView.rootView
                    attachComposeViewHolder(view, androidComposeView.getWindow(), layoutInfo)
                }
            },
        )
    }

    fun attachComposeViewHolder(view: View, window: Window, layoutInfo: LayoutInfo) {
        val composeViewHolder = ComposeViewHolder()
        composeViewHolder.init(view, window, layoutInfo)

        composeViewHolderList.add(composeViewHolder)
    }

    fun onDetachedFromWindow(androidComposeView: View) {
        // This matches the first holder whose view equals the passed view; with no match the list
        // is left unchanged.
        val composeViewHolder = composeViewHolderList.firstOrNull { holder ->
            holder.get()?.view == androidComposeView
        }

        if (composeViewHolder != null) {
            composeViewHolderList.remove(composeViewHolder)
        }
    }
}
