/*
 * Declares hooks for a fragment's created view and for its animation or animator; the fragment is
 * typed as Any, so no fragment class is required.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.animation.Animation

interface FragmentInterceptor<T : View> {

    fun interceptFragmentView(fragment: Any, view: T)

    fun interceptOnCreateFragmentAnimation(fragment: Any, transit: Int, enter: Boolean, nextAnim: Int, context: Context): Animation?

    fun interceptOnCreateFragmentAnimator(fragment: Any, transit: Int, enter: Boolean, nextAnim: Int, context: Context): Animator?

}
