/*
 * Keeps React Native root views under watch and calls onRewalk whenever their subtree may have
 * changed, so late-added descendants get captured. Draw passes are merged into a single delayed
 * re-walk per window, and each attach to a window triggers an immediate one. Watched roots are
 * tracked as WeakHashMap keys, so a view already covered by an ancestor's watch is skipped. Each
 * RootWatch is reachable only through the listeners it registers on its root.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import android.view.ViewTreeObserver
import java.util.WeakHashMap

/**
 * Helper for capturing React Native views whose descendants get added after the
 * initial walk.
 *
 * Each watched root gets an `OnDrawListener` while it is attached to a window. On a
 * draw, at most one re-walk is scheduled after [rewalkWindowMs]; when it runs,
 * [onRewalk] is invoked with the root. Attaching the root triggers an immediate
 * re-walk, detaching it stops listening and drops any pending re-walk.
 */
class ReactNativeViewInterceptor(
    private val onRewalk: (View) -> Unit,
    private val rewalkWindowMs: Long = REWALK_WINDOW_MS,
) {
    /**
     * Only key presence matters; the stored value is always true.
     */
    private val reactNativeWatchedRoots: MutableMap<View, Boolean> =
        WeakHashMap<View, Boolean>()

    /**
     * Starts watching [root] for subtree mutations. Idempotent; repeated calls for
     * the same root no-op. If another watched root is already an ancestor of [root],
     * the call is treated as covered by the parent's re-walk and ignored.
     *
     * @param root the view to watch.
     * @return `true` if a new watch was installed, `false` if [root] was already
     *   watched (or is covered by an ancestor watch).
     */
    fun watchForNewReactNativeChildren(root: View): Boolean {
        // The walk starts at root itself, so a repeated call for the same view also returns false.
        if (isCoveredByExistingWatch(root)) return false
        reactNativeWatchedRoots[root] = true
        // The RootWatch is not stored anywhere; the attach listener registered on root keeps it
        // reachable.
        RootWatch(root).start()
        return true
    }

    /**
     * Only upward checks are made: watching a child first and then its ancestor leaves both
     * watched.
     */
    private fun isCoveredByExistingWatch(root: View): Boolean {
        var node: View? = root
        while (node != null) {
            if (reactNativeWatchedRoots.containsKey(node)) return true
            // The walk stops when the parent is not a View, which happens at the top of a window's
            // hierarchy.
            node = node.parent as? View
        }
        return false
    }

    internal inner class RootWatch(val root: View) {
        private var rewalkPosted = false

        private val rewalkRunnable =
            Runnable {
                // Cleared before onRewalk, so a draw caused by the callback can schedule the next
                // re-walk.
                rewalkPosted = false
                onRewalk(root)
            }

        // Posts at most one delayed re-walk until the pending one has run.
        private val drawListener =
            ViewTreeObserver.OnDrawListener {
                // With a 150 ms window, draws at 0, 50 and 100 ms give one re-walk at 150 ms; a
                // draw at 160 ms schedules another at 310 ms.
                if (!rewalkPosted) {
                    rewalkPosted = true
                    root.postDelayed(rewalkRunnable, rewalkWindowMs)
                }
            }

        private val attachStateListener =
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    subscribe()
                    // Cancel any queued rewalk — we're about to do a fresh
                    // re-walk right away.
                    cancelPendingRewalk()
                    // The draw listener is re-added first, so draws after this immediate re-walk
                    // are observed.
                    onRewalk(root)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // Draws stop being observed while detached; the listener comes back on the
                    // next attach.
                    unsubscribe()
                    // Clear in-flight rewalks; the next attach triggers a fresh one.
                    cancelPendingRewalk()
                }
            }

        fun start() {
            root.addOnAttachStateChangeListener(attachStateListener)
            // A root already attached when watching starts only gets the draw listener, with no
            // immediate re-walk, since the attach callback will not fire for this attachment.
            if (root.isAttachedToWindow) subscribe()
        }

        internal fun subscribe() {
            // Adding to a dead ViewTreeObserver throws, so the isAlive check skips it.
            root.viewTreeObserver?.takeIf { it.isAlive }?.addOnDrawListener(drawListener)
        }

        internal fun unsubscribe() {
            root.viewTreeObserver?.takeIf { it.isAlive }?.removeOnDrawListener(drawListener)
        }

        internal fun cancelPendingRewalk() {
            // Removal matches by runnable instance, which works because rewalkRunnable is a single
            // stored object.
            root.removeCallbacks(rewalkRunnable)
            rewalkPosted = false
        }
    }

    companion object {
        /**
         * The default delay between the first draw and the re-walk it schedules.
         */
        const val REWALK_WINDOW_MS: Long = 150L
    }
}
