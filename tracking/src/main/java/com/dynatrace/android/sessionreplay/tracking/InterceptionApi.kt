/*
 * Declares the hooks that instrumented app code calls when UI objects are created, shown or
 * dismissed, or are given listeners. These objects are web views, fragment animations and views,
 * list scrolls and adapter reloads, touch and checked-change listeners, dialogs and their
 * builders, and popup windows and menus in both platform and AppCompat forms. Each hook receives
 * the object plus what the app passed to it. A few hooks return a value that the caller uses in
 * place of its own.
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

interface InterceptionApi {
    // interception
    fun instrumentWebView(webView: WebView)
    /**
     * Overload for when the app also sets its own WebViewClient, which is passed along with the
     * view.
     */
    fun instrumentWebView(webView: WebView, client: WebViewClient)
    /**
     * Fragment is typed as Any, so no particular fragment class is fixed by this interface. A null
     * result is allowed, matching the nullable return type.
     */
    fun instrumentFragmentAnimation(
            fragment: Any,
            transit: Int,
            enter: Boolean,
            nextAnim: Int,
            context: Context
    ): Animation?
    fun instrumentFragmentAnimator(
            fragment: Any,
            transit: Int,
            enter: Boolean,
            nextAnim: Int,
            context: Context
    ): Animator?
    fun instrumentFragmentView(fragment: Any, view: View)
    fun instrumentTableReload(view: View, adapter: Adapter)
    /**
     * Both arguments may be null, because callers pass on whatever the app supplied.
     */
    fun instrumentScrollListener(
            listView: AbsListView?,
            listener: AbsListView.OnScrollListener?
    )

    fun instrumentTouchListener(
            view: View?,
            listener: View.OnTouchListener?
    )

    fun instrumentRadioGroupListener(
            radioGroup: RadioGroup?,
            onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?
    )

    fun instrumentCompoundButtonListener(
            compoundButton: CompoundButton?,
            onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?
    )

    fun instrumentDialogShow(dialog: Dialog)
    fun instrumentOnDismissListener(dialog: Dialog, listener: DialogInterface.OnDismissListener)
    /**
     * The returned builder is meant to be used by the caller in place of the one passed in.
     */
    fun instrumentSetBuilderOnDismissListener(
            builder: AlertDialog.Builder,
            listener: DialogInterface.OnDismissListener
    ): AlertDialog.Builder

    /**
     * Receives both the builder and the dialog it produced, so the two can be linked.
     */
    fun instrumentAlertDialogShow(builder: AlertDialog.Builder, dialog: AlertDialog)
    fun instrumentAlertDialogCreate(builder: AlertDialog.Builder, dialog: AlertDialog)
    fun instrumentPopupWindowShow(popupWindow: PopupWindow)
    fun instrumentPopupWindowDismiss(popupWindow: PopupWindow)
    fun instrumentPopupMenuShow(popupMenu: PopupMenu)
    fun instrumentPopupMenuDismiss(popupMenu: PopupMenu)
    fun instrumentListPopupWindowShow(listPopupWindow: ListPopupWindow)
    fun instrumentListPopupWindowDismiss(listPopupWindow: ListPopupWindow)
    /**
     * The AppCompat widgets are separate classes from the platform ones, so each gets its own show
     * and dismiss pair.
     */
    fun instrumentAppCompatPopupMenuShow(popupMenu: androidx.appcompat.widget.PopupMenu)
    fun instrumentAppCompatPopupMenuDismiss(popupMenu: androidx.appcompat.widget.PopupMenu)
    fun instrumentAppCompatListPopupWindowShow(listPopupWindow: androidx.appcompat.widget.ListPopupWindow)
    fun instrumentAppCompatListPopupWindowDismiss(listPopupWindow: androidx.appcompat.widget.ListPopupWindow)
}
