package com.dynatrace.android.sessionreplay.tracking.model

/**
 * Holds only the URL, with no size or position, unlike ViewMetadata.
 */
internal data class WebViewMetadata (
    val url: String
)
