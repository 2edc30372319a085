/*
 * Finds the animated state drawable on a compound button and hooks its end-of-animation callback,
 * so interceptors can hold tracking until the check animation finishes. Below API 24 both helpers
 * do nothing useful: the lookup returns null and registration is skipped, so callers fall back to
 * timed posting.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound

import android.annotation.SuppressLint
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.Switch

internal fun CompoundButton.getCustomButtonDrawable(
    compoundButton: CompoundButton,
): AnimatedVectorDrawable? {
    return when (isAndroid24OrGreater()) {
        false -> null
        true -> {
            // CheckBox and RadioButton expose their indicator as buttonDrawable, and Switch
            // exposes it as thumbDrawable. Any other subtype, including ToggleButton, yields null.
            when (compoundButton) {
                is CheckBox, is RadioButton -> {
                    @Suppress("UNNECESSARY_SAFE_CALL")
                    compoundButton?.buttonDrawable?.let { thumb ->
                        thumb.getAnimatedVectorDrawableOrNull()
                    }
                }

                is Switch -> {
                    compoundButton.thumbDrawable?.let { thumb ->
                        thumb.getAnimatedVectorDrawableOrNull()
                    }
                }

                else -> {
                    null
                }
            }
        }
    }
}

/**
 * Only a StateListDrawable whose currently selected state drawable is an AnimatedVectorDrawable
 * qualifies. A bare AnimatedVectorDrawable set directly fails the first cast and returns null.
 */
private fun Drawable.getAnimatedVectorDrawableOrNull(): AnimatedVectorDrawable? =
    (this as? StateListDrawable)?.current as? AnimatedVectorDrawable

internal fun CompoundButton.registerAnimatedDrawableListener(
    drawable: AnimatedVectorDrawable,
    listener: AnimationEnd,
) {
    when (isAndroid24OrGreater()) {
        false -> {}
        true -> {
            drawable.registerAnimationCallback(
                object : Animatable2.AnimationCallback() {
                    // Only the end event is forwarded; the start event keeps the default empty
                    // behaviour of Animatable2.AnimationCallback.
                    override fun onAnimationEnd(drawable: Drawable) {
                        super.onAnimationEnd(drawable)
                        listener.onAnimationEnd()
                    }
                },
            )
        }
    }
}

@SuppressLint("AnnotateVersionCheck")
private fun isAndroid24OrGreater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
