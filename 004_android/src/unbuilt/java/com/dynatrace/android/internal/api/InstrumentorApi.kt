/*
 * Exposes JVM-static entry points that pass fragment, dialog, list, web view, radio group,
 * compound button and navigation drawer events on to TrackingManager. startReplayProcess is the
 * one method with its own logic: it starts the replay service only when the versions match and the
 * process check passes. Each of the other methods forwards its arguments, and some of them first
 * drop null inputs.
 */
package com.dynatrace.android.internal.api

import android.animation.Animator
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.Adapter
import android.widget.CompoundButton
import android.widget.ListAdapter
import android.widget.RadioGroup

import com.dynatrace.android.agent.Version
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayServiceManager
import com.dynatrace.android.sessionreplay.tracking.TrackingManager

import kotlin.jvm.JvmStatic

@Suppress("DEPRECATION")
object InstrumentorApi {

    @JvmStatic
    fun startReplayProcess(application: Application) {
        // Both full version strings must be equal. Any mismatch logs both values and returns
        // before the process check or the service start.
        if (Version.getFullVersion() != SessionReplayVersion.getFullVersion()) {
            Log.d(
                    "dtxSessionReplay",
                    "Versions incompatible: Agent version " +
                            Version.getFullVersion() +
                            " with SessionReplay version " +
                            SessionReplayVersion.getFullVersion(),
            )
            return
        }

        // The service starts only when ProcessAnalyzer reports an internal process; in any other
        // process this call does nothing.
        if (ProcessAnalyzer().isInternalProcess()) {
            SessionReplayServiceManager.start(application)
        }
    }

    @JvmStatic
    fun fragmentViewCreated(fragment: Any, view: View, bundle: Bundle?) {
        // The bundle argument is accepted but not passed on to tracking.
        TrackingManager.trackFragmentView(fragment, view)
    }

    @Suppress("unused", "UnusedParameter")
    @JvmStatic
    fun onCreateFragmentAnimation(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context?,
    ): Animation? =
        context?.let {
            // When the context is null, the method returns null and TrackingManager is never
            // called.
            TrackingManager.onCreateFragmentAnimation(fragment, transit, enter, nextAnim, it)
        }

    @Suppress("unused", "UnusedParameter")
    @JvmStatic
    fun onCreateFragmentAnimator(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context?,
    ): Animator? =
        context?.let {
            // Same rule as the animation variant: a null context gives a null Animator without any
            // tracking call.
            TrackingManager.onCreateFragmentAnimator(fragment, transit, enter, nextAnim, it)
        }

    @Suppress("unused", "UnusedParameter")
    @JvmStatic
    fun dialogShown(view: View) {
        TrackingManager.trackDialogShown(view)
    }

    @Suppress("unused", "UnusedParameter")
    @JvmStatic
    fun dialogHidden(view: View) {
        TrackingManager.trackDialogHidden(view)
    }

    @JvmStatic
    fun setOnScrollListener(listView: AbsListView?, listener: AbsListView.OnScrollListener?) {
        // Unlike the web view and adapter methods, this method does not filter nulls and passes
        // both arguments through unchanged.
        TrackingManager.setOnScrollListener(listView, listener)
    }

    @JvmStatic
    fun trackWebView(webView: WebView?) {
        // A null web view is silently ignored.
        webView?.let {
            TrackingManager.instrumentWebView(webView)
        }
    }

    @JvmStatic
    fun setWebViewClient(webView: WebView?, client: WebViewClient) {
        // When the web view is null, the client is dropped as well and nothing is instrumented.
        webView?.let {
            TrackingManager.instrumentWebView(webView, client)
        }
    }

    @JvmStatic
    fun setAdapter(view: View?, adapter: ListAdapter?) {
        // If either argument is null, table reload tracking is skipped.
        if (adapter == null || view == null) return

        // ListAdapter extends Adapter, so this upcast always succeeds.
        TrackingManager.instrumentTableReload(view, adapter as Adapter)
    }

    @JvmStatic
    fun setOnCheckedChangedListener(
        radioGroup: RadioGroup?,
        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?,
    ) {
        // Null group or listener is passed through, as in the compound button overload below.
        TrackingManager.instrumentRadioGroupListener(radioGroup, onCheckedChangeListener)
    }

    @JvmStatic
    fun setOnCheckedChangedListener(
        compoundButton: CompoundButton?,
        onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?,
    ) {
        TrackingManager.instrumentCompoundButtonListener(compoundButton, onCheckedChangeListener)
    }

    @Suppress("unused", "UnusedParameter")
    @JvmStatic
    fun onNavigationDrawerOpened(view: View) {
        TrackingManager.trackNavigationDrawerOpened(view)
    }

    @Suppress("unused", "UnusedParameter")
    @JvmStatic
    fun onNavigationDrawerClosed(view: View) {
        TrackingManager.trackNavigationDrawerClosed(view)
    }
}
