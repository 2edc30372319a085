/*
 * Carries only a web view's URL as its metadata.
 */
package com.dynatrace.android.sessionreplay.tracking.model

data class WebViewMetadata (
    val url: String
)
