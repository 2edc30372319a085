/*
 * Wraps a CompoundButton's checked-change listener so that each toggle is reported to
 * trackingHandler once the button's visual change has settled, and then passes the event on to the
 * app's own listener. interceptView installs an OnCheckedChangedListener that holds the original
 * listener. On each change it either waits for the button's animated drawable to finish or goes
 * straight to trackCheckedChangedPostAnimation, which posts the report with a delay that depends
 * on the button type. A test idling counter goes up on every change and comes down only inside the
 * posted runnable.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ToggleButton

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.helpers.DynatraceTestIdlingResource
import com.dynatrace.android.sessionreplay.tracking.validator.CompoundValidation

internal class CompoundButtonInterceptorImpl(
    private val maskingValidator: CompoundValidation<View>,
    private val trackingHandler: (View, Boolean, Boolean) -> Unit,
) : CompoundButtonInterceptor {

    override fun interceptView(
        compoundButton: CompoundButton?,
        listener: CompoundButton.OnCheckedChangeListener?,
    ) {
        DTLogger.tracking("interceptView: CompoundButton ${compoundButton?.id}")
        // The button must not be null, because a null one throws NullPointerException. Any
        // listener the button already had is replaced, so the caller has to pass it in here for it
        // to keep being called.
        compoundButton!!.setOnCheckedChangeListener(OnCheckedChangedListener(listener))
    }

    inner class OnCheckedChangedListener(
        val listener: CompoundButton.OnCheckedChangeListener?,
    ) : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            DynatraceTestIdlingResource.increment("CompoundButtonInterceptorImpl: onCheckedChanged")
            // An AnimatedVectorDrawable comes back only on API 24+ and only when the button's
            // state drawable is currently one. In that case tracking waits for its end callback;
            // otherwise the report is scheduled right away.
            compoundButton.getCustomButtonDrawable(compoundButton)?.let { animatedVectorDrawable ->
                compoundButton.registerAnimatedDrawableListener(
                    animatedVectorDrawable,
                    object : AnimationEnd {
                        private var reported = false

                        override fun onAnimationEnd() {
                            // Only the first animation end after this change is reported.
                            if (reported) return
                            reported = true
                            trackCheckedChangedPostAnimation(compoundButton, isChecked)
                        }
                    },
                )
            } ?: kotlin.run {
                trackCheckedChangedPostAnimation(compoundButton, isChecked)
            }
            // The wrapped listener runs synchronously and before the tracking report, because the
            // report is always deferred through a posted runnable.
            listener?.onCheckedChanged(compoundButton, isChecked)
        }

        internal fun trackCheckedChangedPostAnimation(compoundButton: CompoundButton, isChecked: Boolean) {
            // The delay depends on the type: a CheckBox reports 150 ms later, a ToggleButton
            // reports on the next animation frame, and anything else, such as a Switch, reports
            // 250 ms later. Each delay counts from the end of the drawable animation, or from the
            // change itself when there is no animation.
            when (compoundButton) {
                is CheckBox -> {
                    compoundButton.postOnAnimationDelayed({
                        trackCheckedChanged(compoundButton, isChecked)
                        DynatraceTestIdlingResource.decrement("CompoundButtonInterceptorImpl: checkBox")
                    }, DELAY_BUTTONS)
                }

                is ToggleButton -> {
                    compoundButton.postOnAnimation {
                        trackCheckedChanged(compoundButton, isChecked)
                        DynatraceTestIdlingResource.decrement("CompoundButtonInterceptorImpl: ToggleButton")
                    }
                }

                else -> {
                    compoundButton.postOnAnimationDelayed({
                        trackCheckedChanged(compoundButton, isChecked)
                        DynatraceTestIdlingResource.decrement("CompoundButtonInterceptorImpl: else")
                    }, DELAY_SWITCH)
                }
            }
        }

        private fun trackCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            DTLogger.tracking(
                "CompoundButton ${compoundButton.id} ${if (isChecked) "checked" else "unchecked"}",
            )
            // isChecked is the value captured when the change happened; it is not read again from
            // the button when the delayed runnable runs.
            val isMasked = maskingValidator.validate(compoundButton)
            trackingHandler(compoundButton, isChecked, isMasked)
        }
    }

    companion object {
        private const val DELAY_SWITCH = 250L
        private const val DELAY_BUTTONS = 150L
    }
}
