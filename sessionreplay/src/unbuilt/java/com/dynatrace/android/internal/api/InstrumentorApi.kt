/*
 * Static hooks that take app objects such as fragments, list views, dialogs, popups, web views and
 * navigation drawers and hand each one to TrackingManager's interceptionApi or trackingApi.
 * startReplayProcess starts the replay service instead. Most hooks return early when a required
 * argument is null, while the scroll, touch and both checked-change hooks pass nulls on to the
 * interception layer. The dialog builder hooks create the dialog themselves and return it, so they
 * replace the builder's own create or show.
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
import android.widget.CompoundButton
import android.widget.ListAdapter
import android.widget.ListPopupWindow
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RadioGroup

import com.dynatrace.android.agent.Version
import com.dynatrace.android.sessionreplay.core.manager.SessionReplayServiceManager
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.model.UIView

object InstrumentorApi {

    @JvmStatic
    fun startReplayProcess(application: Application) {
        // The agent and session replay must report the exact same full version string. Any
        // mismatch only logs at debug level and returns without starting the service, so replay
        // stays off.
        if(Version.getFullVersion() != SessionReplayVersion.getFullVersion()){
            Log.d(
                "dtxSessionReplay",
                "Versions incompatible: Agent version ${Version.getFullVersion()} with SessionReplay version ${SessionReplayVersion.getFullVersion()}"
            )
            return
        }
        SessionReplayServiceManager.start(application)
    }

    @JvmStatic
    fun fragmentViewCreated(fragment: Any, view: View?, bundle: Bundle?) {
        // A null view means nothing is instrumented, and the bundle is never used.
        view?.let {
            TrackingManager.interceptionApi.instrumentFragmentView(fragment, view)
        }
    }

    @JvmStatic
    fun onCreateFragmentAnimation(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context?
    ): Animation? {
        // A null context yields a null Animation without calling the interception layer; otherwise
        // the interception result is returned as is.
        return context?.let {
            TrackingManager.interceptionApi.instrumentFragmentAnimation(
                fragment,
                transit,
                enter,
                nextAnim,
                it
            )
        }
    }

    @JvmStatic
    fun onCreateFragmentAnimator(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context?
    ): Animator? {
        // Follows the same null-context rule as the Animation hook, but returns an Animator.
        return context?.let {
            TrackingManager.interceptionApi.instrumentFragmentAnimator(
                fragment,
                transit,
                enter,
                nextAnim,
                it
            )
        }
    }

    @JvmStatic
    fun setOnScrollListener(listView: AbsListView?, listener: AbsListView.OnScrollListener?) {
        // Both arguments may be null and are forwarded unchecked, which leaves null handling to
        // instrumentScrollListener.
        TrackingManager.interceptionApi.instrumentScrollListener(listView, listener)
    }

    @JvmStatic
    fun setOnTouchListener(view: View?, listener: View.OnTouchListener?) {
        TrackingManager.interceptionApi.instrumentTouchListener(view, listener)
    }

    @JvmStatic
    fun trackWebView(webView: WebView?) {
        // Tracks a web view without a client; the overload below takes one.
        webView?.let {
            TrackingManager.interceptionApi.instrumentWebView(webView)
        }
    }

    @JvmStatic
    fun setWebViewClient(webView: WebView?, client: WebViewClient?) {
        // Both arguments must be non-null, otherwise the call is dropped and no client is passed
        // on.
        if (webView != null && client != null) {
            TrackingManager.interceptionApi.instrumentWebView(webView, client)
        }
    }

    @JvmStatic
    fun setAdapter(view: View?, adapter: ListAdapter?) {
        // Nothing is forwarded unless both the view and the adapter are present.
        if (view != null && adapter != null) {
            TrackingManager.interceptionApi.instrumentTableReload(view, adapter)
        }
    }

    @JvmStatic
    fun onDialogShow(dialog: Dialog?) {
        dialog ?: return
        TrackingManager.interceptionApi.instrumentDialogShow(dialog)
    }

    @JvmStatic
    fun setOnDismissListener(
        dialog: Dialog?,
        listener: DialogInterface.OnDismissListener?
    ) {
        // A null dialog or listener ends the call before anything is registered.
        dialog ?: return
        listener ?: return
        return TrackingManager.interceptionApi.instrumentOnDismissListener(dialog, listener)
    }

    @JvmStatic
    fun onAlertDialogBuilderShow(builder: AlertDialog.Builder?): AlertDialog? {
        builder ?: return null

        // Matches the builder's own show() by creating first and then showing, so the dialog is
        // already visible when it reaches the interception layer.
        val dialog = builder.create()

        dialog.show()

        // The !! throws if create() returned null.
        TrackingManager.interceptionApi.instrumentAlertDialogShow(builder, dialog!!)

        return dialog
    }

    @JvmStatic
    fun onAlertDialogBuilderCreate(builder: AlertDialog.Builder?): AlertDialog? {
        builder ?: return null

        // Unlike the show hook, this creates the dialog but does not show it.
        val dialog = builder.create()

        TrackingManager.interceptionApi.instrumentAlertDialogCreate(builder, dialog!!)

        return dialog
    }

    @JvmStatic
    fun setAlertDialogBuilderOnDismissListener(
        builder: AlertDialog.Builder?,
        listener: DialogInterface.OnDismissListener?
    ): AlertDialog.Builder? {
        // If either argument is null, nothing is registered and null is returned instead of the
        // builder. Otherwise the interception layer supplies the returned builder.
        return if (builder != null && listener != null) {
            TrackingManager.interceptionApi.instrumentSetBuilderOnDismissListener(builder, listener)
        } else {
            null
        }
    }

    @JvmStatic
    fun setOnCheckedChangedListener(
        radioGroup: RadioGroup?,
        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?
    ) {
        // Returns Unit, and a null group or listener goes to the interception layer unchanged.
        return TrackingManager.interceptionApi.instrumentRadioGroupListener(
            radioGroup,
            onCheckedChangeListener
        )
    }

    @JvmStatic
    fun setOnCheckedChangedListener(
        compoundButton: CompoundButton?,
        onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?
    ) {
        return TrackingManager.interceptionApi.instrumentCompoundButtonListener(
            compoundButton,
            onCheckedChangeListener
        )
    }

    @JvmStatic
    fun onNavigationDrawerOpened(view: View?) {
        if (view != null) {
            // The view is wrapped in a UIView before it reaches trackingApi, while the other hooks
            // pass raw framework objects.
            TrackingManager.trackingApi.trackNavigationDrawerOpened(UIView(view))
        }
    }

    @JvmStatic
    fun onNavigationDrawerClosed(view: View?) {
        if (view != null) {
            TrackingManager.trackingApi.trackNavigationDrawerClosed(UIView(view))
        }
    }

    @JvmStatic
    fun onPopupWindowShow(popupWindow: PopupWindow?) {
        // The show and dismiss hooks for popup windows, popup menus and list popups all ignore a
        // null target.
        popupWindow ?: return
        TrackingManager.interceptionApi.instrumentPopupWindowShow(popupWindow)
    }

    @JvmStatic
    fun onPopupWindowDismiss(popupWindow: PopupWindow?) {
        popupWindow ?: return
        TrackingManager.interceptionApi.instrumentPopupWindowDismiss(popupWindow)
    }

    @JvmStatic
    fun onPopupMenuShow(popupMenu: PopupMenu?) {
        popupMenu ?: return
        TrackingManager.interceptionApi.instrumentPopupMenuShow(popupMenu)
    }

    @JvmStatic
    fun onPopupMenuDismiss(popupMenu: PopupMenu?) {
        popupMenu ?: return
        TrackingManager.interceptionApi.instrumentPopupMenuDismiss(popupMenu)
    }

    @JvmStatic
    fun onListPopupWindowShow(listPopupWindow: ListPopupWindow?) {
        listPopupWindow ?: return
        TrackingManager.interceptionApi.instrumentListPopupWindowShow(listPopupWindow)
    }

    @JvmStatic
    fun onListPopupWindowDismiss(listPopupWindow: ListPopupWindow?) {
        listPopupWindow ?: return
        TrackingManager.interceptionApi.instrumentListPopupWindowDismiss(listPopupWindow)
    }
}
