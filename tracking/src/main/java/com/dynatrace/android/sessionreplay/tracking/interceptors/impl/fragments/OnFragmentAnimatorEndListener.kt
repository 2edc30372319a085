/*
 * Animator listener that keeps only a weak reference to its fragment and hands the fragment to the
 * handler when the animator ends, if it has not yet been collected.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.fragments

import android.animation.Animator
import java.lang.ref.WeakReference

class OnFragmentAnimatorEndListener(
    fragment: Any,
    private val handler: (Any) -> Unit
) : Animator.AnimatorListener {

    private val fragmentWeak = WeakReference(fragment)

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Removing itself keeps a restarted animator from calling the handler again.
        animation.removeListener(this)
        fragmentWeak.get()?.also(handler::invoke)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
