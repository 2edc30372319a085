/*
 * Installs a tracking proxy as a web view's client and caches one proxy per view, so repeat
 * interceptions reuse it instead of wrapping it again; each entry point checks the cache first.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dynatrace.android.sessionreplay.tracking.helpers.WebViewClientProxy
import com.dynatrace.android.sessionreplay.tracking.interceptors.WebLoadInterceptor
import com.dynatrace.android.sessionreplay.tracking.utils.InterceptionCache

class WebViewInterceptor(private val trackingHandler: (View, String) -> Unit) : WebLoadInterceptor {
    private val weakWebViewMap = InterceptionCache<WebView, WebViewClientProxy>()

    override fun interceptWebView(web: WebView) {
        var client = weakWebViewMap.get(web)
        // Only the first interception installs a proxy; an already cached view keeps its current
        // client.
        if (client == null) {
            client = WebViewClientProxy(null, trackingHandler)
            setWebViewClient(web, client)
        }
    }

    override fun interceptWebView(web: WebView, client: WebViewClient) {
        // We might already hook this web view with different client
        val oldClient = weakWebViewMap.get(web)
        // Reuse the cached proxy by handing it the new client, then reattach it to the view.
        if (oldClient != null) {
            oldClient.setWebViewClient(client)
            web.webViewClient = oldClient
        } else {
            val webViewClientProxy = WebViewClientProxy(client, trackingHandler)
            setWebViewClient(web, webViewClientProxy)
        }
    }

    /**
     * Setting the client and caching it must stay paired, or later lookups miss and wrap again.
     */
    private fun setWebViewClient(webView: WebView, webViewClient: WebViewClientProxy) {
        webView.webViewClient = webViewClient
        weakWebViewMap[webView] = webViewClient
    }
}
