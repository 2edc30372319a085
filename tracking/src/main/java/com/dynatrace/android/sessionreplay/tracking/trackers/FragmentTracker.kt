package com.dynatrace.android.sessionreplay.tracking.trackers

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.model.FragmentMetadata
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.observer.ScreenObserver
import com.dynatrace.android.sessionreplay.tracking.screenshot.ScreenshotHandler
import com.dynatrace.android.sessionreplay.tracking.validator.masking.MaskingValidator
import java.util.Date

/**
 * DESIGN CHOICE: Event-driven with rolling pending request.
 * Each fragment commit produces a single [PendingRequest] stored in [pendingRequests] keyed by its
 * fragment container. A new commit replaces the previous request for the same container.
 *
 * FRAGMENT DISPLAY FLOW:
 * 1. trackFragmentDisplay() is invoked for a fragment view
 * 2. Create and store a PendingRequest keyed by container; signal the navigation start to NavigationCoordinator
 * 3. PendingRequest starts: attach OnDrawListener, wait for UI to stabilize
 * 4. Once stable: take screenshot and report it via onFragmentShown, signal the navigation finish
 */
internal class FragmentTracker(
    private val screenObserver: ScreenObserver,
    private val screenshotHandler: ScreenshotHandler,
    private val maskingValidator: MaskingValidator,
    private val navigationCoordinator: NavigationCoordinator
) {
    // DESIGN CHOICE: At most one PendingRequest per container. A new request for a container
    // replaces (finishes) the previous one, ensuring only the latest fragment commit is tracked.
    private val pendingRequests: MutableMap<ViewGroup, PendingRequest> = mutableMapOf()

    fun trackFragmentDisplay(name: String, viewHolder: UIView) {
        val view = viewHolder.view ?: return
        // Nothing is tracked when the fragment root isn't attached to a container
        val container = view.parent as? ViewGroup ?: return

        // Removed from the map first, so finishSuperseded's identity check skips the removal. The
        // old request's navigation is then finished before the new one is counted, and its draw
        // listener is detached.
        val pendingRequest = pendingRequests.remove(container)
        pendingRequest?.finishSuperseded()

        val request = PendingRequest(
            time = Date(),
            name = name,
            view = view,
            viewHolder = viewHolder,
            container = container,
        )

        // Stored before start(), so isNotSuperseded sees this request as current from the first
        // stability check.
        pendingRequests[container] = request
        // Paired with exactly one onFragmentNavigationFinished, through finish() or
        // finishSuperseded().
        navigationCoordinator.onFragmentNavigationStarted()
        request.start()
    }

    private inner class PendingRequest(
        val time: Date,
        val name: String,
        val view: View,
        val viewHolder: UIView,
        val container: ViewGroup,
    ) {
        /**
         * Makes both finish paths run at most once, so each request decrements the navigation
         * counter only once.
         */
        private var finished = false
        private var activeListener: ViewTreeObserver.OnDrawListener? = null
        private var activeObserverView: View? = null

        fun start() {
            DrawFragmentSyncHelper.waitStableFragment(
                view,
                ::isNotSuperseded,
                ::trackListener,
                {
                    // Capture metadata before the async screenshot is taken.
                    val viewMetadata = view.getMetadata()
                    screenshotHandler.takeScreenshot(viewHolder) { screenshot ->
                        if (isSuperseded()) return@takeScreenshot

                        // Reached only while this request is still current. Metadata was captured
                        // before the screenshot, but masking is evaluated now.
                        screenObserver.onFragmentShown(
                            time = time,
                            viewMetadata,
                            isMasked = maskingValidator.validate(view),
                            fragmentMetadata = FragmentMetadata(name),
                            screenshot
                        )
                        // Releases the container slot and ends the navigation counted in
                        // trackFragmentDisplay.
                        finish()
                    }
                }
            )
        }

        fun finishSuperseded() {
            if (finished) return
            finished = true
            cleanupActiveListener()
            navigationCoordinator.onFragmentNavigationFinished()
            // Identity check, so a newer request stored for the same container is never evicted by
            // an older one.
            if (pendingRequests[container] === this) {
                pendingRequests.remove(container)
            }
        }

        private fun finish() {
            if (finished) return
            finished = true
            navigationCoordinator.onFragmentNavigationFinished()
            if (pendingRequests[container] === this) pendingRequests.remove(container)
        }

        /**
         * Given to the stability helper, which polls it to stop waiting once this request is
         * finished or replaced.
         */
        internal fun isNotSuperseded(): Boolean {
            return !finished && pendingRequests[container] === this
        }

        // Returns true (and finishes this request) when it was already finished or has been
        // replaced by a newer request for the same container.
        private fun isSuperseded(): Boolean {
            if (!finished && pendingRequests[container] === this) return false
            finishSuperseded()
            return true
        }

        /**
         * Remembered so a superseded request can detach its draw listener from the observer it was
         * added to.
         */
        internal fun trackListener(listener: ViewTreeObserver.OnDrawListener, view: View) {
            activeListener = listener
            activeObserverView = view
        }

        private fun cleanupActiveListener() {
            val listener = activeListener
            val view = activeObserverView
            // ViewTreeObserver throws IllegalStateException when used after it is no longer alive.
            if (listener != null && view != null && view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnDrawListener(listener)
            }
            activeListener = null
            activeObserverView = null
        }
    }
}
