/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound

internal interface AnimationEnd {
    fun onAnimationEnd()
}
