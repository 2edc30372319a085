/*
 * Watches a window's layout passes to notice when the on-screen keyboard opens or closes and
 * reports each change to a keyboard tracker taken from the tracker factory. intercept registers
 * one global-layout listener on the root view's ViewTreeObserver and keeps it in a field, so a
 * later call can reuse it or unregister it before adding a new one. The listener holds the root
 * view, decor view, window and observer only through weak references. It remembers the last known
 * keyboard state and reports only changes to it. Detection works only on API 30 and above.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets

import com.dynatrace.android.sessionreplay.tracking.interceptors.KeyboardInterceptor
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory

import java.lang.ref.WeakReference

internal class KeyboardInterceptorImpl(private val trackerFactory: TrackerFactory) : KeyboardInterceptor {
    /**
     * Only the most recent listener is kept; a call for another root view or a replaced observer
     * unregisters this one before a new one takes its place.
     */
    private var keyboardLayoutListener: KeyboardLayoutListener? = null

    override fun intercept(
        rootView: View,
        decorView: View,
        window: Window,
    ) {
        val existingListener = keyboardLayoutListener
        val currentObserver = rootView.viewTreeObserver

        // Skip if listener is still valid (same rootView, same observer, and observer is alive)
        if (isListenerStillValid(existingListener, rootView, currentObserver)) {
            return
        }

        // Clean up existing listener
        existingListener?.let { listener ->
            val oldObserver = listener.observerWeakReference.get()
            // Both references are weak, so either may already be cleared; removal is then skipped
            // for that side.
            val currentRootView = listener.rootViewWeakReference.get()
            val currentObserverFromRootView = currentRootView?.viewTreeObserver

            // Remove from old observer
            if (oldObserver != null && oldObserver.isAlive) {
                oldObserver.removeOnGlobalLayoutListener(listener)
            }

            // Also try to remove from current observer of the root view (in case they differ)
            if (currentObserverFromRootView != null &&
                currentObserverFromRootView != oldObserver &&
                currentObserverFromRootView.isAlive
            ) {
                // The check against oldObserver keeps the same observer from being asked twice.
                currentObserverFromRootView.removeOnGlobalLayoutListener(listener)
            }
        }

        // Create and register new listener
        val newListener =
            KeyboardLayoutListener(
                trackerFactory = trackerFactory,
                rootViewWeakReference = WeakReference(rootView),
                decorViewWeakReference = WeakReference(decorView),
                windowWeakReference = WeakReference(window),
                observerWeakReference = WeakReference(currentObserver),
            )
        keyboardLayoutListener = newListener
        // The observer read at the start of the call is both stored in the listener and registered
        // here, so the next isListenerStillValid call compares against the observer that actually
        // holds it.
        currentObserver.addOnGlobalLayoutListener(newListener)
    }

    /**
     * Checks if the existing listener is still valid and can be reused.
     * A listener is considered valid if:
     * - It exists
     * - It's for the same rootView instance
     * - It's attached to the same ViewTreeObserver that's alive
     */
    private fun isListenerStillValid(
        existingListener: KeyboardLayoutListener?,
        rootView: View,
        currentObserver: ViewTreeObserver,
    ): Boolean {
        if (existingListener == null) return false

        val listenerRootView = existingListener.rootViewWeakReference.get()
        val listenerObserver = existingListener.observerWeakReference.get()

        // If the observer is no longer alive, this fails even for the same root view, which forces
        // registration on the view's current observer.
        return listenerRootView == rootView &&
            listenerObserver == currentObserver &&
            currentObserver.isAlive
    }

    /**
     * KeyboardLayoutListener checks if keyboard is open, using Android SDK 30 APIs: rootWindowInsets.isVisible(WindowInsets.Type.ime()).
     * Once the keyboard opens, it calls keyboardTracker.trackKeyboardShown,
     * providing the caller with the estimated bounds of the virtual keyboard element;
     * once it closes, it calls keyboardTracker.trackKeyboardHidden.
     */
    private class KeyboardLayoutListener(
        private val trackerFactory: TrackerFactory,
        val rootViewWeakReference: WeakReference<View>,
        private val decorViewWeakReference: WeakReference<View>,
        private val windowWeakReference: WeakReference<Window>,
        val observerWeakReference: WeakReference<ViewTreeObserver>,
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Last keyboard state seen by this listener; onGlobalLayout reports a change only when a
         * fresh reading differs from it.
         */
        private var keyboardVisible = false

        /**
         * We want to set the keyboard visibility flag to be equal to the default visibility, before the first onGlobalLayout callback
         * is triggered.
         */
        init {
            // Seeding from the current insets means a keyboard that is already open when the
            // listener is created is not reported as newly shown on the first layout.
            keyboardVisible = isKeyboardVisible()
        }

        private fun isKeyboardVisible(): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A cleared root view or missing insets counts as hidden.
                rootViewWeakReference.get()?.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) ?: false
            } else {
                // Keyboard insets can't be read on API < 30
                false
            }

        override fun onGlobalLayout() {
            // Returning before the state update means a change made while no tracker is available
            // is still reported on a later layout, once a tracker is available.
            val keyboardTracker = trackerFactory.getKeyboardTracker() ?: return
            val decorView = decorViewWeakReference.get()
            val rootView = rootViewWeakReference.get()
            val window = windowWeakReference.get()

            // The window may be null here; only the two views are required.
            if (rootView == null || decorView == null) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val newKeyboardVisibility = isKeyboardVisible()
                // Many layout passes happen with no keyboard change; this comparison filters them
                // out so each transition is reported once.
                if (newKeyboardVisibility != keyboardVisible) {
                    keyboardVisible = newKeyboardVisibility

                    if (keyboardVisible) {
                        // The keyboard is taken as a band along the bottom of the decor view: with
                        // a 2000 px tall, 1080 px wide decor view and an IME bottom inset of 800,
                        // it is reported at x 0, y 1200, width 1080, height 800. If insets are
                        // missing, the state still flips but nothing is reported.
                        rootView.rootWindowInsets?.getInsets(WindowInsets.Type.ime())?.let { insets ->
                            keyboardTracker.trackKeyboardShown(
                                UIView(decorView, window),
                                0,
                                decorView.height - insets.bottom,
                                decorView.width,
                                insets.bottom,
                            )
                        }
                    } else {
                        // Hiding needs no bounds, so only the decor view and window are passed.
                        keyboardTracker.trackKeyboardHidden(
                            UIView(decorView, window),
                        )
                    }
                }
            }
        }
    }
}
