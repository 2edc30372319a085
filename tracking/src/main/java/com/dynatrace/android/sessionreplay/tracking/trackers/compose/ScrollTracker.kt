/*
 * Declares one callback that reports a scroll on a Compose view.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView

interface ScrollTracker {
    fun trackScroll(uiComposeView: UIComposeView)
}
