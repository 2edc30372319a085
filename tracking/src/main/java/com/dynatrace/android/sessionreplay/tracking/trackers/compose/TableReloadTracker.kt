/*
 * Declares one contract: implementers receive a UIComposeView through trackTableReload and decide
 * what to record.
 */
package com.dynatrace.android.sessionreplay.tracking.trackers.compose

import com.dynatrace.android.sessionreplay.tracking.model.UIComposeView

interface TableReloadTracker {
    fun trackTableReload(uiComposeView: UIComposeView)
}
