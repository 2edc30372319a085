/*
 * Reports when a fragment's view is shown and when it leaves its container, by watching fragment
 * views and their enter and exit animations. interceptFragmentView must run first, because every
 * later step uses its cache to find the view and its parent ViewGroup. On enter, the view goes to
 * trackingHandler once its animation ends and it has a non-zero size. On exit, the container is
 * marked pending and goes to removalHandler after the exit animation, unless an enter into the
 * same container cancels it first.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.fragments

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.dynatrace.android.sessionreplay.tracking.interceptors.FragmentInterceptor
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

class FragmentInterceptorImpl(
    private val trackingHandler: (view: View, fragmentName: String) -> Unit,
    private val removalHandler: (container: ViewGroup, fragmentName: String) -> Unit,
) : FragmentInterceptor<View> {

    /**
     * Maps each fragment object to the view given to interceptFragmentView; a fragment with no
     * entry is ignored by both tracking and removal.
     */
    private val interceptedFragmentViews = InterceptionCache<Any, View>()

    // Containers with a pending exit removal, mapped to the simple name of the exiting fragment.
    private val pendingExitContainers = mutableMapOf<ViewGroup, String>()

    override fun interceptFragmentView(fragment: Any, view: View) {
        interceptedFragmentViews.set(fragment, view)
    }

    override fun interceptOnCreateFragmentAnimation(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context
    ): Animation? {
        if (!enter) return handleExitAnimation(fragment, nextAnim, context)
        // An entering fragment replaces whatever left the same container, so that container's
        // pending removal is dropped before the animation is loaded.
        clearPendingExit(fragment)
        if (nextAnim == 0) return null

        // Only view animations of resource type anim are loaded here; any other resource type
        // returns null without tracking.
        return if (context.resources.getResourceTypeName(nextAnim) == "anim") {
            try {
                AnimationUtils.loadAnimation(context, nextAnim)?.also { animation ->
                    addAnimationListener(animation, fragment)
                }
            } catch (_: Resources.NotFoundException) {
                null
            } catch (_: RuntimeException) {
                null
            }
        } else null
    }

    override fun interceptOnCreateFragmentAnimator(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context
    ): Animator? {
        if (!enter) return handleExitAnimator(fragment, nextAnim, context)
        clearPendingExit(fragment)
        if (nextAnim == 0) {
            trackFragment(fragment)
            return null
        }

        val animator = try {
            AnimatorInflater.loadAnimator(context, nextAnim)?.also { animator ->
                addAnimatorListener(animator, fragment)
            }
        } catch (_: RuntimeException) {
            null
        }
        // A failed or null inflation falls back to immediate tracking, so the enter is still
        // reported when the resource cannot be loaded.
        if (animator != null) return animator
        trackFragment(fragment)
        return null
    }

    private fun handleExitAnimation(fragment: Any, nextAnim: Int, context: Context): Animation? {
        val container = resolveContainer(fragment) ?: return null
        // Keyed by container, so a second exit from the same container before removal overwrites
        // the name: FragmentA then FragmentB leaving C leaves {C: "FragmentB"}.
        pendingExitContainers[container] = fragment.javaClass.simpleName
        return loadExitAnimation(context, nextAnim)?.apply {
            setAnimationListener(OnFragmentAnimationEndListener(fragment) { fireRemovalIfPending(container) })
        }
    }

    private fun loadExitAnimation(context: Context, nextAnim: Int): Animation? {
        // A zero id, or an unknown or non-anim resource, gives null; then no listener is set and
        // the container stays pending until an enter clears it.
        val isAnim = nextAnim != 0 && try {
            context.resources.getResourceTypeName(nextAnim) == "anim"
        } catch (_: Resources.NotFoundException) { false }
        if (!isAnim) return null
        return try {
            AnimationUtils.loadAnimation(context, nextAnim)
        } catch (_: Resources.NotFoundException) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun handleExitAnimator(fragment: Any, nextAnim: Int, context: Context): Animator? {
        val fragmentView = interceptedFragmentViews.get(fragment)
        val container = fragmentView?.parent as? ViewGroup
            ?: return null
        pendingExitContainers[container] = fragment.javaClass.simpleName
        return loadExitAnimator(context, nextAnim)?.apply {
            addListener(OnFragmentAnimatorEndListener(fragment) { fireRemovalIfPending(container) })
        } ?: run {
            // No exit animator - post the removal on the fragment view
            fragmentView.post { fireRemovalIfPending(container) }
            null
        }
    }

    private fun loadExitAnimator(context: Context, nextAnim: Int): Animator? {
        if (nextAnim == 0) return null
        return try {
            AnimatorInflater.loadAnimator(context, nextAnim)
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun fireRemovalIfPending(container: ViewGroup) {
        // remove both reads and clears the entry, so each pending exit reaches removalHandler at
        // most once, and never after clearPendingExit has dropped it.
        val name = pendingExitContainers.remove(container) ?: return
        removalHandler.invoke(container, name)
    }

    // Resolves the container ViewGroup from a fragment's intercepted view.
    // Returns null if no container is available or if the container is not a ViewGroup.
    private fun resolveContainer(fragment: Any): ViewGroup? =
        interceptedFragmentViews.get(fragment)?.parent as? ViewGroup

    // Clears any pending exit for this fragment's container when an enter animation arrives,
    // so the pending removal is no longer fired for it.
    private fun clearPendingExit(fragment: Any) {
        // The container comes from the entering fragment's own view, so nothing is cleared if that
        // view has no parent yet.
        val container = resolveContainer(fragment) ?: return
        pendingExitContainers.remove(container)
    }

    private fun addAnimationListener(animation: Animation, fragment: Any) {
        animation.setAnimationListener(OnFragmentAnimationEndListener(fragment) { trackFragment(it) })
    }

    private fun addAnimatorListener(animator: Animator, fragment: Any) {
        animator.addListener(OnFragmentAnimatorEndListener(fragment) { trackFragment(it) })
    }

    /**
     * Reports the cached view only when its width and height are both positive. Otherwise, if
     * withAfterMeasure is true, it waits for a layout pass with a positive measured size and then
     * retries once.
     */
    internal fun trackFragment(fragment: Any, withAfterMeasure: Boolean = true) {
        interceptedFragmentViews.get(fragment)?.let { fragmentView ->
            if (fragmentView.width > 0 && fragmentView.height > 0) {
                trackingHandler.invoke(fragmentView, fragment.javaClass.simpleName)
            } else if (withAfterMeasure) {
                fragmentView.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // A layout that still measures zero keeps the listener registered, so it
                        // runs again on each later layout until a size appears.
                        if (fragmentView.measuredWidth > 0 && fragmentView.measuredHeight > 0) {
                            fragmentView.viewTreeObserver.removeOnGlobalLayoutListener(
                                this
                            )
                            // The retry passes false so it never registers a second listener; if
                            // the laid-out width or height is still zero, nothing is reported.
                            trackFragment(fragment, false)
                        }
                    }
                })
            }
        }
    }
}
