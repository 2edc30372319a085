/*
 * Declares one callback that receives a compound button's new Boolean value with its Compose view.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView

interface CompoundButtonTracker {
    fun trackCompoundButtonChange(value: Boolean, uiComposeView: UIComposeView)
}
