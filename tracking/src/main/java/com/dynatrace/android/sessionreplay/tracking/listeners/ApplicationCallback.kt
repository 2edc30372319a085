/*
 * Reacts to activity lifecycle and configuration callbacks. It keeps the shared UIState pointing
 * at the resumed activity, attaches view and keyboard interceptors to that activity's root view,
 * and reports display views and orientation changes to trackers. onActivityCreated marks whether
 * the activity is being restored from saved state. trackActivity runs once the decor view has a
 * size and uses that flag to choose between a display-view event and a resolution change.
 * lastKnownRotation is shared by trackActivity and onConfigurationChanged, so a rotation reported
 * by one is not reported again by the other.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Bundle
import android.view.Surface
import android.view.ViewTreeObserver

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.interceptors.InterceptorFactory
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.trackers.TrackerFactory
import com.dynatrace.android.sessionreplay.tracking.utils.getRootView
import com.dynatrace.android.sessionreplay.tracking.utils.getScreenRotation

import java.lang.ref.WeakReference

internal class ApplicationCallback(
    private val trackerFactory: TrackerFactory,
    private val uiState: UIState,
    private val interceptorFactory: InterceptorFactory,
) : Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    companion object {
        /**
         * -1 marks that no rotation has been seen yet, and translateOrientation also returns it
         * for unknown rotation values.
         */
        private const val ROTATION_UNSET = -1
        private const val ORIENTATION_PORTRAIT = 0
        private const val ORIENTATION_REVERSE_PORTRAIT = 180
        private const val ORIENTATION_LANDSCAPE = 270
        private const val ORIENTATION_REVERSE_LANDSCAPE = 90
    }

    private var activityRecreating = false
    private val keyboardInterceptor = interceptorFactory.getKeyboardInterceptor()
    /**
     * Weak, so this reference alone does not keep the activity from being collected;
     * onConfigurationChanged and onActivityDestroyed compare against it.
     */
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * Holds a raw Surface rotation value, not the translated degree value that is sent to the
     * tracker.
     */
    private var lastKnownRotation = ROTATION_UNSET

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        activityRecreating = savedInstanceState != null
    }

    override fun onActivityStarted(activity: Activity) {
        DTLogger.info("Activity $activity Started")
        trackerFactory.getLifecycleTracker()?.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        DTLogger.info("Activity $activity Resumed")
        val view = activity.window.decorView
        val activityName = activity.javaClass.simpleName
        uiState.currentView = UIView(view, activity.window)
        uiState.currentActivityName = activityName
        currentActivity = WeakReference(activity)

        // window.decorView may not be ready in which case add a listener to trigger when it is so we can find the rotation
        if (view.width == 0 && view.height == 0) {
            // The listener removes itself at the first layout with a positive measured size, so
            // trackActivity runs once per resume.
            view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            trackActivity(activity)
                        }
                    }
                },
            )
        } else {
            trackActivity(activity)
        }
        // Interceptors are attached right away, without waiting for the layout that trackActivity
        // may be waiting for.
        val rootView = activity.getRootView()
        interceptorFactory.getViewInterceptor().interceptView(rootView)
        keyboardInterceptor.intercept(rootView, view, activity.window)
    }

    override fun onActivityPaused(activity: Activity) {
        DTLogger.info("Activity $activity Paused")
        trackerFactory.getLifecycleTracker()?.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        DTLogger.info("Activity $activity Stopped")
        trackerFactory.getLifecycleTracker()?.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {
        DTLogger.info("Activity $activity SaveInstanceState")
    }

    override fun onActivityDestroyed(activity: Activity) {
        DTLogger.info("Activity $activity Destroyed")
        val activityName = activity::class.java.simpleName
        // Matched by simple class name and instance; if another activity has resumed since, its state is kept.
        if (uiState.currentActivityName == activityName && currentActivity?.get() == activity) {
            uiState.currentView = null
            uiState.currentActivityName = null
        }
        // Cleared even when the name check above fails, so onConfigurationChanged stops using a
        // destroyed activity.
        if (currentActivity?.get() == activity) {
            currentActivity = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val activity = currentActivity?.get() ?: return
        val currentRotation = activity.getScreenRotation()
        // Configuration changes that keep the rotation, such as a locale or font-scale change,
        // produce no event.
        if (currentRotation == lastKnownRotation) {
            return
        }
        lastKnownRotation = currentRotation

        val uiView = UIView(activity.window.decorView, activity.window)
        // Example: with lastKnownRotation at Surface.ROTATION_0 and a current value of
        // Surface.ROTATION_90, orientation 270 is reported together with the decor view.
        val orientation = translateOrientation(currentRotation)
        trackerFactory.getResolutionTracker()?.trackResolutionChange(uiView, orientation)
    }

    override fun onLowMemory() {
    }

    /**
     * Maps Surface rotation constants to degree values: ROTATION_90 becomes 270 and ROTATION_270
     * becomes 90, while the 0 and 180 cases keep their numbers.
     */
    private fun translateOrientation(rotation: Int): Int {
        return when (rotation) {
            Surface.ROTATION_0 -> ORIENTATION_PORTRAIT
            Surface.ROTATION_90 -> ORIENTATION_LANDSCAPE
            Surface.ROTATION_180 -> ORIENTATION_REVERSE_PORTRAIT
            Surface.ROTATION_270 -> ORIENTATION_REVERSE_LANDSCAPE
            else -> ROTATION_UNSET
        }
    }

    internal fun trackActivity(activity: Activity) {
        val currentRotation = activity.getScreenRotation()
        if (activityRecreating) {
            // Activity has been recreated. If there has been a change in Orientation then track a Resolution Change
            if (currentRotation != lastKnownRotation) {
                val uiView = UIView(activity.window.decorView, activity.window)
                trackerFactory.getResolutionTracker()
                    ?.trackResolutionChange(uiView, translateOrientation(currentRotation))
            }
        } else {
            // New Activity Started, not just a rotation change.
            trackerFactory.getDisplayViewTracker()?.trackDisplayView()
        }
        // The rotation is stored after either branch. The flag is then reset, so a later resume
        // with no new onActivityCreated, such as returning to this activity, counts as a display
        // view.
        lastKnownRotation = currentRotation
        activityRecreating = false
    }
}
