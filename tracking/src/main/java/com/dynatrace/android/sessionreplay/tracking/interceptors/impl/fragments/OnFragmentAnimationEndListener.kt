/*
 * Animation listener that holds its fragment weakly; when the animation ends, it passes the
 * fragment to the handler if the fragment is still reachable.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.fragments

import android.view.animation.Animation
import java.lang.ref.WeakReference

class OnFragmentAnimationEndListener(
    fragment: Any,
    private val handler: (Any) -> Unit
) : Animation.AnimationListener {

    private val fragmentWeak = WeakReference(fragment)

    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Detaching first means a reused animation won't call the handler again.
        animation?.setAnimationListener(null)
        fragmentWeak.get()?.also(handler::invoke)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
