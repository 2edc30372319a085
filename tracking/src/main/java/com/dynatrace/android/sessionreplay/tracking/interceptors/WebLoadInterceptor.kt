/*
 * Declares two overloads for a WebView, one of which also receives a WebViewClient.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.webkit.WebView
import android.webkit.WebViewClient

interface WebLoadInterceptor {

    fun interceptWebView(web: WebView)

    fun interceptWebView(web: WebView, client: WebViewClient)

}
