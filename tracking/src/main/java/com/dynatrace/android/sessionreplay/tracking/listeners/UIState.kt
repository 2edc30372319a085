/*
 * Mutable holder for the current activity view and name, shared between callbacks.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import com.dynatrace.android.sessionreplay.tracking.model.UIView

internal class UIState {
    var currentView: UIView? = null
    var currentActivityName: String? = null
}
