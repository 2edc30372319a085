/*
 * Computes metadata from the view on every read rather than storing it, so it is null when the
 * weakly held view is gone.
 */
package com.dynatrace.android.sessionreplay.tracking.model

import android.view.View
import android.view.Window
import com.dynatrace.android.sessionreplay.tracking.extensions.getMetadata
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea

class UIView(
    view: View? = null,
    window: Window? = null,
    override val maskedAreas: List<MaskedArea> = listOf()
) : UIContainer(view = view, window = window) {
    override val metadata: ViewMetadata?
        get() = view?.getMetadata()
}
