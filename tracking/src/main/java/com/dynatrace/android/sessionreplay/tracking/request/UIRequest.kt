package com.dynatrace.android.sessionreplay.tracking.request

import android.view.View

/**
 * An object that represents the data requested/needed for a [UIResponse].
 *
 * @param withFullScreenshot An indicator to signal whether the request should contain a screenshot
 * @param withViewMetadata An indicator to signal whether the request should contain view metadata
 * @param withView The view for which the [UIResponse] is requested
 */
data class UIRequest(
    val withFullScreenshot: Boolean = true,
    val withViewMetadata: Boolean = true,
    val withView: View? = null,

    )
