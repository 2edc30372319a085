/*
 * Sets a WebViewClient and runs onSuccess only when that call does not throw; any Exception is
 * logged and swallowed.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.webview

import android.webkit.WebView
import android.webkit.WebViewClient

import com.dynatrace.android.logging.DTLogger

internal fun WebView.tryWebViewClient(
    webViewClient: WebViewClient,
    onSuccess: () -> Unit = {},
) {
    try {
        setWebViewClient(webViewClient)
        onSuccess.invoke()
    } catch (ex: Exception) {
        DTLogger.error("WebViewClient setWebViewClient error $ex")
    }
}
