/*
 * Holds metadata and masked areas given at construction, while the view and window go to
 * UIContainer as weak references.
 */
package com.dynatrace.android.sessionreplay.tracking.model

import android.view.View
import android.view.Window
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea

class UIComposeView(
    override val metadata: ViewMetadata,
    view: View? = null,
    window: Window? = null,
    override val maskedAreas: List<MaskedArea> = listOf()
): UIContainer(view = view, window = window)
