/*
 * Installs a WebViewClientProxy carrying the tracking handler on each intercepted WebView and
 * caches that proxy per view, so a later interception reuses the cached proxy instead of wrapping
 * the view again.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl.webview

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dynatrace.android.sessionreplay.tracking.helpers.WebViewClientProxy
import com.dynatrace.android.sessionreplay.tracking.interceptors.WebLoadInterceptor
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

internal class WebViewInterceptor(
    private val trackingHandler: (webView: View, url: String) -> Unit
) : WebLoadInterceptor {

    private val weakWebViewMap: InterceptionCache<WebView, WebViewClientProxy> =
        InterceptionCache()

    override fun interceptWebView(web: WebView) {
        // A view that is already cached is left unchanged; otherwise a proxy with no wrapped
        // client is installed.
        weakWebViewMap.get(web) ?: run {
            val newClientProxy = WebViewClientProxy(
                null,
                trackingHandler = trackingHandler
            )
            setWebViewClient(web, newClientProxy)
        }
    }

    override fun interceptWebView(web: WebView, client: WebViewClient) {
        // When a proxy is cached, it takes the app's new client and is set on the view again;
        // otherwise a fresh proxy wraps the client.
        weakWebViewMap.get(web)?.run {
            setWebViewClient(client)
            web.tryWebViewClient(this)
        } ?: run {
            val newClientProxy = WebViewClientProxy(
                client,
                trackingHandler = trackingHandler
            )
            setWebViewClient(web, newClientProxy)
        }
    }

    private fun setWebViewClient(webView: WebView, webViewClient: WebViewClientProxy) {
        // The view is cached only after setWebViewClient succeeds, so a failed attempt is retried
        // on the next interception.
        webView.tryWebViewClient(webViewClient) {
            weakWebViewMap.set(webView, webViewClient)
        }
    }
}
