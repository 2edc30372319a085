/*
 * Wraps an optional WebViewClient and forwards each WebView callback to it, so tracking can sit in
 * front of the app's own client. Only onPageFinished adds behavior: after forwarding, it passes
 * the view and URL to trackingHandler. With no wrapped client, void callbacks do nothing,
 * shouldInterceptRequest returns null, and the Boolean callbacks fall back to the WebViewClient
 * defaults. Several forwards depend on the API level. setWebViewClient can swap the target between
 * callbacks, so each callback uses whichever client is set at that moment.
 */
package com.dynatrace.android.sessionreplay.tracking.helpers

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * webViewClient is a var so setWebViewClient can replace it after construction; trackingHandler is
 * required and runs once per onPageFinished.
 */
internal class WebViewClientProxy(
    private var webViewClient: WebViewClient? = null,
    private val trackingHandler: (View, String) -> Unit,
) : WebViewClient() {
    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        // The wrapped client runs first, so the tracking handler sees the page after the app's own
        // handling; the handler runs even when no client is set.
        webViewClient?.onPageFinished(view, url)
        trackingHandler(view, url)
    }

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean,
    ) {
        webViewClient?.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?,
    ) {
        webViewClient?.onFormResubmission(view, dontResend, resend)
    }

    override fun onLoadResource(
        view: WebView?,
        url: String?,
    ) {
        webViewClient?.onLoadResource(view, url)
    }

    override fun onPageCommitVisible(
        view: WebView?,
        url: String?,
    ) {
        // Below API 23 this callback is not forwarded, so a wrapped client never sees it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webViewClient?.onPageCommitVisible(view, url)
        }
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        webViewClient?.onPageStarted(view, url, favicon)
    }

    override fun onReceivedClientCertRequest(
        view: WebView?,
        request: ClientCertRequest?,
    ) {
        webViewClient?.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        // This overload takes no request object and is forwarded on every API level, unlike the
        // request-based one below.
        webViewClient?.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Forwarded only from API 23 on; on older levels the call is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webViewClient?.onReceivedError(view, request, error)
        }
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?,
    ) {
        webViewClient?.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        // Same API 23 gate as the request-based onReceivedError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webViewClient?.onReceivedHttpError(view, request, errorResponse)
        }
    }

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?,
    ) {
        webViewClient?.onReceivedLoginRequest(view, realm, account, args)
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        webViewClient?.onReceivedSslError(view, handler, error)
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on, the wrapped client's answer is returned, or the base class result
            // when none is set; below API 26 the call throws UnsupportedOperationException instead
            // of returning.
            return webViewClient?.onRenderProcessGone(view, detail) ?: super.onRenderProcessGone(view, detail)
        } else {
            throw UnsupportedOperationException()
        }
    }

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?,
    ) {
        // Forwarded only from API 27 on; below that the proxy does nothing with the callback
        // object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            webViewClient?.onSafeBrowsingHit(view, request, threatType, callback)
        }
    }

    override fun onScaleChanged(
        view: WebView?,
        oldScale: Float,
        newScale: Float,
    ) {
        webViewClient?.onScaleChanged(view, oldScale, newScale)
    }

    override fun onTooManyRedirects(
        view: WebView?,
        cancelMsg: Message?,
        continueMsg: Message?,
    ) {
        webViewClient?.onTooManyRedirects(view, cancelMsg, continueMsg)
    }

    override fun onUnhandledKeyEvent(
        view: WebView?,
        event: KeyEvent?,
    ) {
        webViewClient?.onUnhandledKeyEvent(view, event)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // A null result lets WebView load the resource itself, whether the null comes from the
        // wrapped client or from no client being set.
        return webViewClient?.shouldInterceptRequest(view, request)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        url: String?,
    ): WebResourceResponse? {
        return webViewClient?.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideKeyEvent(
        view: WebView?,
        event: KeyEvent?,
    ): Boolean {
        // The base class answer is used only when no client is set; a client's false is returned
        // as is.
        return webViewClient?.shouldOverrideKeyEvent(view, event) ?: super.shouldOverrideKeyEvent(view, event)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // From API 24 on, this overload forwards or falls back like the URL overload below; on
        // earlier levels it throws UnsupportedOperationException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return webViewClient?.shouldOverrideUrlLoading(view, request) ?: super.shouldOverrideUrlLoading(view, request)
        } else {
            throw UnsupportedOperationException()
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean {
        return webViewClient?.shouldOverrideUrlLoading(view, url) ?: super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Replaces the forwarding target for every later callback; the non-null parameter means this
     * method cannot clear the target back to null.
     */
    fun setWebViewClient(webViewClient: WebViewClient) {
        this.webViewClient = webViewClient
    }
}
