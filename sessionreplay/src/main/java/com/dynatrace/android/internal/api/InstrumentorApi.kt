/*
 * Receives calls that instrumented app code makes in place of, or alongside, framework calls, and
 * routes them to TrackingManager. These are interception hooks for fragments, lists, touches, web
 * views, dialogs and popups, plus tracking calls for drawers opening and closing. Most hooks drop
 * null arguments before forwarding. startReplayProcess starts the replay service only when the
 * agent and replay versions match exactly.
 */
package com.dynatrace.android.internal.api

import android.animation.Animator
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.CompoundButton
import com.dynatrace.android.agent.Version
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayServiceManager
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIView

object InstrumentorApi {
    @JvmStatic
    fun startReplayProcess(application: Application) {
        // Both full version strings must be equal. On any mismatch the pair is logged at debug
        // level and the method returns, so the replay service is not started for this application.
        if (Version.getFullVersion() != SessionReplayVersion.getFullVersion()) {
            Log.d(
                "dtxSessionReplay",
                "Versions incompatible: Agent version ${Version.getFullVersion()} with SessionReplay version ${SessionReplayVersion.getFullVersion()}"
            )
            return
        }
        SessionReplayServiceManager.start(application)
    }

    @JvmStatic
    fun fragmentViewCreated(fragment: Any, view: View?, savedInstanceState: Bundle?) {
        // A fragment with no view has nothing to instrument, so the call is skipped;
        // savedInstanceState is not forwarded.
        if (view != null) {
            TrackingManager.interceptionApi.instrumentFragmentView(fragment, view)
        }
    }

    @JvmStatic
    fun onCreateFragmentAnimation(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        ctxt: Context?
    ): Animation? {
        // Without a context no animation can be instrumented.
        if (ctxt == null) {
            return null
        }
        // The Animation produced by the interception API is returned unchanged.
        return TrackingManager.interceptionApi.instrumentFragmentAnimation(
            fragment,
            transit,
            enter,
            nextAnim,
            ctxt
        )
    }

    @JvmStatic
    fun onCreateFragmentAnimator(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        ctxt: Context?
    ): Animator? {
        // Same null-context rule as onCreateFragmentAnimation, applied to the Animator variant.
        if (ctxt == null) {
            return null
        }
        return TrackingManager.interceptionApi.instrumentFragmentAnimator(
            fragment,
            transit,
            enter,
            nextAnim,
            ctxt
        )
    }

    @JvmStatic
    fun setOnScrollListener(
        listView: AbsListView?,
        onScrollListener: AbsListView.OnScrollListener?
    ) {
        // Nulls are passed through unchecked; whatever handling they get happens in the
        // interception API.
        TrackingManager.interceptionApi.instrumentScrollListener(listView, onScrollListener)
    }

    @JvmStatic
    fun setOnTouchListener(
        view: View?,
        onTouchListener: View.OnTouchListener?
    ) {
        TrackingManager.interceptionApi.instrumentTouchListener(view, onTouchListener)
    }

    @JvmStatic
    fun trackWebView(
        webView: WebView?
    ) {
        if (webView != null) {
            TrackingManager.interceptionApi.instrumentWebView(webView)
        }
    }

    @JvmStatic
    fun setWebViewClient(
        webView: WebView?,
        webViewClient: WebViewClient?
    ) {
        // Both must be non-null, so a WebView with a null client gets no instrumentation here;
        // trackWebView covers a WebView on its own.
        if (webView != null && webViewClient != null) {
            TrackingManager.interceptionApi.instrumentWebView(webView, webViewClient)
        }
    }

    @JvmStatic
    fun setAdapter(
        listView: View?,
        listAdapter: ListAdapter?
    ) {
        // A new adapter on a list is reported as a table reload. listView is typed as View, so
        // views other than AbsListView are accepted too.
        if (listView != null && listAdapter != null) {
            TrackingManager.interceptionApi.instrumentTableReload(listView, listAdapter)
        }
    }

    @JvmStatic
    fun onDialogShow(
        dialog: Dialog?
    ) {
        if (dialog == null) {
            return
        }
        TrackingManager.interceptionApi.instrumentDialogShow(dialog)
    }

    @JvmStatic
    fun setOnDismissListener(
        dialog: Dialog?,
        listener: DialogInterface.OnDismissListener?
    ) {
        // Both dialog and listener are required; if either is null, nothing is forwarded.
        if (dialog == null || listener == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentOnDismissListener(dialog, listener)
    }

    @JvmStatic
    fun onAlertDialogBuilderShow(
        builder: AlertDialog.Builder?
    ): AlertDialog? {
        if (builder == null) {
            return null
        }

        // Builds and shows the dialog itself, the same two steps AlertDialog.Builder.show
        // performs, so the interception API receives the concrete dialog alongside its builder.
        val alertDialog = builder.create()
        alertDialog.show()
        // Runs after show, so the dialog is already on screen when it is instrumented; the dialog
        // is then returned as Builder.show would return it.
        TrackingManager.interceptionApi.instrumentAlertDialogShow(builder, alertDialog)

        return alertDialog
    }

    @JvmStatic
    fun onAlertDialogBuilderCreate(
        builder: AlertDialog.Builder?
    ): AlertDialog? {
        if (builder == null) {
            return null
        }

        // Unlike the show variant, the dialog is only created here, so instrumentation sees a
        // dialog that is not yet displayed.
        val alertDialog = builder.create()
        TrackingManager.interceptionApi.instrumentAlertDialogCreate(builder, alertDialog)
        return alertDialog
    }

    @JvmStatic
    fun setAlertDialogBuilderOnDismissListener(
        builder: AlertDialog.Builder?,
        listener: DialogInterface.OnDismissListener?
    ): AlertDialog.Builder? {
        // A null listener clears the builder's listener and returns the builder for chaining.
        if (builder == null) {
            return null
        }
        if (listener == null) {
            return builder.setOnDismissListener(null)
        }

        return TrackingManager.interceptionApi.instrumentSetBuilderOnDismissListener(
            builder,
            listener
        )
    }

    @JvmStatic
    fun setOnCheckedChangedListener(
        radioGroup: RadioGroup?,
        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?
    ) {
        // Overloaded by widget type, so RadioGroup changes and CompoundButton changes reach
        // separate interception methods, with nulls passed through.
        TrackingManager.interceptionApi.instrumentRadioGroupListener(
            radioGroup,
            onCheckedChangeListener
        )
    }

    @JvmStatic
    fun setOnCheckedChangedListener(
        compoundButton: CompoundButton?,
        onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?
    ) {
        TrackingManager.interceptionApi.instrumentCompoundButtonListener(
            compoundButton,
            onCheckedChangeListener
        )
    }

    @JvmStatic
    fun onNavigationDrawerOpened(
        view: View?
    ) {
        if (view != null) {
            // Drawer events bypass the interception API and go directly to the tracking API, with
            // the view wrapped in UIView.
            TrackingManager.trackingApi.trackNavigationDrawerOpened(UIView(view))
        }
    }

    @JvmStatic
    fun onNavigationDrawerClosed(
        view: View?
    ) {
        if (view != null) {
            TrackingManager.trackingApi.trackNavigationDrawerClosed(UIView(view))
        }
    }

    @JvmStatic
    fun onPopupWindowShow(
        popupWindow: PopupWindow?
    ) {
        // The show and dismiss hooks for PopupWindow, PopupMenu and ListPopupWindow all follow
        // this pattern: ignore null, otherwise forward to the matching interception method.
        if (popupWindow == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentPopupWindowShow(popupWindow)
    }

    @JvmStatic
    fun onPopupWindowDismiss(
        popupWindow: PopupWindow?
    ) {
        if (popupWindow == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentPopupWindowDismiss(popupWindow)
    }

    @JvmStatic
    fun onPopupMenuShow(
        popupMenu: PopupMenu?
    ) {
        if (popupMenu == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentPopupMenuShow(popupMenu)
    }

    @JvmStatic
    fun onPopupMenuDismiss(
        popupMenu: PopupMenu?
    ) {
        if (popupMenu == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentPopupMenuDismiss(popupMenu)
    }

    @JvmStatic
    fun onListPopupWindowShow(
        listPopupWindow: ListPopupWindow?
    ) {
        if (listPopupWindow == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentListPopupWindowShow(listPopupWindow)
    }

    @JvmStatic
    fun onListPopupWindowDismiss(
        listPopupWindow: ListPopupWindow?
    ) {
        if (listPopupWindow == null) {
            return
        }

        TrackingManager.interceptionApi.instrumentListPopupWindowDismiss(listPopupWindow)
    }
}
