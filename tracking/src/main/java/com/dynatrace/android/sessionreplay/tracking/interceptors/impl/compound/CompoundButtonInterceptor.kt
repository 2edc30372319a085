/*
 * Intercepts a compound button with its checked-change listener; either may be null.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound

import android.widget.CompoundButton

internal interface CompoundButtonInterceptor {
    fun interceptView(compoundButton: CompoundButton?, listener: CompoundButton.OnCheckedChangeListener?)
}
