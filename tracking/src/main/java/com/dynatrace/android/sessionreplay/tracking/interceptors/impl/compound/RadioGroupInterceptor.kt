/*
 * Intercepts a radio group with its checked-change listener; either may be null.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound

import android.widget.RadioGroup

internal interface RadioGroupInterceptor {
    fun interceptView(radioGroup: RadioGroup?, listener: RadioGroup.OnCheckedChangeListener?)
}
