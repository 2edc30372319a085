/*
 * Implements InterceptionApi without any tracking: each hook either does nothing or makes only the
 * plain Android call it stands in for. Hooks that replace a listener setter or a WebView client
 * assignment still pass the app's own object on to the view, dialog or builder, so the app behaves
 * as usual while nothing is recorded. Hooks that only report an event, such as a dialog or popup
 * being shown or dismissed, return Unit, and the fragment animation hooks return null. No state is
 * held, so calls may come in any order.
 */
package com.dynatrace.android.sessionreplay.tracking

import android.animation.Animator
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.animation.Animation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.Adapter
import android.widget.CompoundButton
import android.widget.ListPopupWindow
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RadioGroup

import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.webview.tryWebViewClient

internal class UninitializedInterceptionApiImpl : InterceptionApi {
    /**
     * Without a client there is nothing of the app's to pass on, so the call returns at once.
     */
    override fun instrumentWebView(webView: WebView) {
        return
    }

    override fun instrumentWebView(
        webView: WebView,
        client: WebViewClient,
    ) {
        // The app's client is still handed on through tryWebViewClient, so this hook never drops
        // it.
        webView.tryWebViewClient(client)
    }

    override fun instrumentFragmentAnimation(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context,
    ): Animation? {
        // Returns null, so no Animation is supplied from here.
        return null
    }

    override fun instrumentFragmentAnimator(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context,
    ): Animator? {
        // Like the Animation hook, this supplies no Animator.
        return null
    }

    override fun instrumentFragmentView(
        fragment: Any,
        view: View,
    ) {
        // no-op
    }

    override fun instrumentTableReload(
        view: View,
        adapter: Adapter,
    ) {
        // no-op while tracking is uninitialized
    }

    override fun instrumentScrollListener(
        listView: AbsListView?,
        listener: AbsListView.OnScrollListener?,
    ) {
        // A null list view makes this do nothing, but a null listener still reaches the setter,
        // which clears any listener already set.
        listView?.setOnScrollListener(listener)
    }

    override fun instrumentTouchListener(
        view: View?,
        listener: View.OnTouchListener?,
    ) {
        view?.setOnTouchListener(listener)
    }

    override fun instrumentRadioGroupListener(
        radioGroup: RadioGroup?,
        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?,
    ) {
        // Works like the other listener hooks: only the app's own listener is set, with nothing
        // wrapping it.
        radioGroup?.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    override fun instrumentCompoundButtonListener(
        compoundButton: CompoundButton?,
        onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?,
    ) {
        compoundButton?.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    override fun instrumentDialogShow(dialog: Dialog) = Unit

    override fun instrumentOnDismissListener(
        dialog: Dialog,
        listener: DialogInterface.OnDismissListener,
    ) {
        // Keeps the app's dismiss listener on the dialog even though the dismissal itself is not
        // recorded.
        dialog.setOnDismissListener(listener)
    }

    override fun instrumentSetBuilderOnDismissListener(
        builder: AlertDialog.Builder,
        listener: DialogInterface.OnDismissListener,
    ): AlertDialog.Builder {
        // Returns the builder from the setter so the caller's chain of builder calls goes on as
        // before.
        return builder.setOnDismissListener(listener)
    }

    override fun instrumentAlertDialogShow(
        builder: AlertDialog.Builder,
        dialog: AlertDialog,
    ) = Unit

    override fun instrumentAlertDialogCreate(
        builder: AlertDialog.Builder,
        dialog: AlertDialog,
    ) = Unit

    /**
     * The show and dismiss hooks for popups and menus only report events, so they do nothing here.
     */
    override fun instrumentPopupWindowShow(popupWindow: PopupWindow) = Unit

    override fun instrumentPopupWindowDismiss(popupWindow: PopupWindow) = Unit

    override fun instrumentPopupMenuShow(popupMenu: PopupMenu) = Unit

    override fun instrumentPopupMenuDismiss(popupMenu: PopupMenu) = Unit

    override fun instrumentListPopupWindowShow(listPopupWindow: ListPopupWindow) = Unit

    override fun instrumentListPopupWindowDismiss(listPopupWindow: ListPopupWindow) = Unit

    override fun instrumentAppCompatPopupMenuShow(popupMenu: androidx.appcompat.widget.PopupMenu) = Unit

    override fun instrumentAppCompatPopupMenuDismiss(popupMenu: androidx.appcompat.widget.PopupMenu) = Unit

    override fun instrumentAppCompatListPopupWindowShow(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) = Unit

    override fun instrumentAppCompatListPopupWindowDismiss(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) = Unit
}
