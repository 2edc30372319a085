/*
 * Wraps a RadioGroup's checked-change listener so that each selection or reset is reported to
 * trackingHandler after the chosen button's visual change, and then hands the event to the app's
 * original listener. onCheckedChanged looks up the newly checked RadioButton and, if it has an
 * animated drawable, waits for that drawable's end callback. Otherwise it posts the report 150 ms
 * later, on the button or on the group when nothing is checked. The report always names the group,
 * not the button, and masking is judged on the group. An idling counter goes up on each change and
 * comes down in whichever runnable makes the report.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound

import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup

import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.helpers.DynatraceTestIdlingResource
import com.dynatrace.android.sessionreplay.tracking.validator.CompoundValidation

internal class RadioGroupInterceptorImpl(
    private val maskingValidator: CompoundValidation<View>,
    private val trackingHandler: (
        View,
        Boolean,
        Boolean,
    ) -> Unit,
) : RadioGroupInterceptor {

    override fun interceptView(
        radioGroup: RadioGroup?,
        listener: RadioGroup.OnCheckedChangeListener?,
    ) {
        DTLogger.tracking("interceptView: RadioGroup ${radioGroup?.id}")
        // A null group throws NullPointerException. The previous listener is replaced and is kept
        // only if the caller passes it in.
        radioGroup!!.setOnCheckedChangeListener(OnCheckedChangedListener(listener))
    }

    inner class OnCheckedChangedListener(
        val listener: RadioGroup.OnCheckedChangeListener?,
    ) : RadioGroup.OnCheckedChangeListener {

        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            DynatraceTestIdlingResource.increment("RadioGroupInterceptorImpl: onCheckedChanged")
            // A checkedId of -1 means the group's selection was cleared. An id not found inside
            // the group also leaves compoundButton null, which sends the change down the delayed
            // path on the group.
            val compoundButton = if (checkedId == -1) null else group.findViewById<RadioButton>(checkedId)
            val animatedVectorDrawable =
                compoundButton?.let { button ->
                    button.getCustomButtonDrawable(
                        button,
                    )
                }

            animatedVectorDrawable?.let { avd ->
                (compoundButton as CompoundButton).registerAnimatedDrawableListener(
                    avd,
                    object : AnimationEnd {
                        private var reported = false

                        override fun onAnimationEnd() {
                            // Only the first animation end after this change is reported.
                            if (reported) return
                            reported = true
                            // The report is posted to the button's queue instead of being made
                            // from inside the drawable's animation callback.
                            compoundButton.post {
                                trackCheckedChanged(group, checkedId)
                                DynatraceTestIdlingResource.decrement("RadioGroupInterceptorImpl: animationEnd")
                            }
                        }
                    },
                )
            } ?: kotlin.run {
                val animatedView = compoundButton ?: group
                animatedView.postOnAnimationDelayed({
                    trackCheckedChanged(group, checkedId)
                    DynatraceTestIdlingResource.decrement("RadioGroupInterceptorImpl: postOnAnimationDelayed")
                }, DELAY_RADIO_GROUP)
            }
            listener?.onCheckedChanged(group, checkedId)
        }

        fun trackCheckedChanged(group: RadioGroup, checkedId: Int) {
            val isDoneWithReset = checkedId == -1
            DTLogger.tracking(
                "RadioGroup with id: ${group.id}${
                    if (isDoneWithReset) {
                        " has state reset"
                    } else {
                        " has a RadioButton with id: $checkedId selected"
                    }
                }",
            )
            val isMasked = maskingValidator.validate(group)
            // For example, checkedId 7 reports (group, true, isMasked) and checkedId -1 reports
            // (group, false, isMasked), so the handler never learns which button was chosen.
            trackingHandler(group, !isDoneWithReset, isMasked)
        }
    }

    companion object {
        private const val DELAY_RADIO_GROUP = 150L
    }
}
