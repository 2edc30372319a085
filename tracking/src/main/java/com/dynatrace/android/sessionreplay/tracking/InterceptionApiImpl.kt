/*
 * Implements InterceptionApi by forwarding each hook to an interceptor taken from the injected
 * InterceptorFactory. The factory getter is called on every hook and nothing is cached here. The
 * class has no state of its own. The only hook that bypasses the factory is the touch listener,
 * which goes into the TouchListenerRegistry object after a null check. Values returned by the
 * fragment and dialog builder interceptors are passed back to the caller unchanged.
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

import com.dynatrace.android.sessionreplay.tracking.interceptors.InterceptorFactory
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.TouchListenerRegistry

internal class InterceptionApiImpl(
        private val interceptorFactory: InterceptorFactory
    ): InterceptionApi {

    override fun instrumentWebView(webView: WebView) {
        // Uses the one-argument interceptWebView because the app supplied no client.
        interceptorFactory.getWebLoadInterceptor().interceptWebView(webView)
    }

    override fun instrumentWebView(webView: WebView, client: WebViewClient) {
        interceptorFactory.getWebLoadInterceptor().interceptWebView(webView, client)
    }

    override fun instrumentFragmentAnimation(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context
    ): Animation? {
        // Whatever the interceptor returns, including null, becomes the animation the fragment
        // uses.
        return interceptorFactory.getFragmentInterceptor().interceptOnCreateFragmentAnimation(
            fragment,
            transit,
            enter,
            nextAnim,
            context
        )
    }

    override fun instrumentFragmentAnimator(
        fragment: Any,
        transit: Int,
        enter: Boolean,
        nextAnim: Int,
        context: Context
    ): Animator? {
        // Same forwarding as the Animation variant, but for the Animator-based path.
        return interceptorFactory.getFragmentInterceptor().interceptOnCreateFragmentAnimator(
                fragment,
                transit,
                enter,
                nextAnim,
                context
        )
    }

    override fun instrumentFragmentView(fragment: Any, view: View) {
        interceptorFactory.getFragmentInterceptor().interceptFragmentView(fragment, view)
    }

    override fun instrumentTableReload(view: View, adapter: Adapter) {
        // The interceptor takes the adapter first and the view second, so the order is swapped
        // from this method's parameters.
        interceptorFactory.getTableReloadInterceptor().interceptTableReload(adapter, view)
    }

    override fun instrumentScrollListener(
        listView: AbsListView?,
        listener: AbsListView.OnScrollListener?
    ) {
        // Nullable arguments are forwarded without checks. A fixed true is passed as the third
        // argument on every call from this path.
        interceptorFactory.getListViewScrollInterceptor().interceptListView(
            listView,
            listener,
            true
        )
    }

    override fun instrumentTouchListener(view: View?, listener: View.OnTouchListener?) {
        // When either argument is null, nothing is registered and no error is raised.
        if (view != null && listener != null) {
            TouchListenerRegistry.add(view, listener)
        }
    }

    override fun instrumentRadioGroupListener(
        radioGroup: RadioGroup?,
        onCheckedChangeListener: RadioGroup.OnCheckedChangeListener?
    ) {
        // Unlike the touch hook, nulls are passed through here, and the interceptor must cope with
        // them.
        interceptorFactory.getRadioGroupInterceptor().interceptView(
            radioGroup,
            onCheckedChangeListener
        )
    }

    override fun instrumentCompoundButtonListener(
        compoundButton: CompoundButton?,
        onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?
    ) {
        // Same pattern as the radio group: nullable view and listener go to the interceptor
        // unchecked.
        interceptorFactory.getCompoundButtonInterceptor().interceptView(
                compoundButton,
                onCheckedChangeListener
        )
    }

    override fun instrumentDialogShow(dialog: Dialog) {
        interceptorFactory.getDialogInterceptor().onDialogShow(dialog)
    }

    override fun instrumentOnDismissListener(dialog: Dialog, listener: DialogInterface.OnDismissListener) {
        // The dismiss listener goes through the interceptor rather than being set on the dialog
        // directly here.
        interceptorFactory.getDialogInterceptor().setOnDismissListener(dialog, listener)
    }

    override fun instrumentSetBuilderOnDismissListener(
        builder: AlertDialog.Builder,
        listener: DialogInterface.OnDismissListener
    ): AlertDialog.Builder {
        // Callers must continue with this returned builder, since the interceptor may return a
        // different object.
        return interceptorFactory.getDialogInterceptor()
            .setAlertDialogOnDismissListener(builder, listener)
    }

    override fun instrumentAlertDialogShow(builder: AlertDialog.Builder, dialog: AlertDialog) {
        // Show and create are separate hooks. Both pass the builder and the resulting dialog to
        // the dialog interceptor.
        interceptorFactory.getDialogInterceptor().onAlertDialogShow(builder, dialog)
    }

    override fun instrumentAlertDialogCreate(builder: AlertDialog.Builder, dialog: AlertDialog) {
        interceptorFactory.getDialogInterceptor().onAlertDialogCreate(builder, dialog)
    }

    override fun instrumentPopupWindowShow(popupWindow: PopupWindow) {
        // All popup kinds share the one popup interceptor, with a separate method for each widget
        // type.
        interceptorFactory.getPopupInterceptor().onPopupWindowShow(popupWindow)
    }

    override fun instrumentPopupWindowDismiss(popupWindow: PopupWindow) {
        interceptorFactory.getPopupInterceptor().onPopupWindowDismiss(popupWindow)
    }

    // region PopupMenu
    override fun instrumentPopupMenuShow(popupMenu: PopupMenu) {
        interceptorFactory.getPopupInterceptor().onPopupMenuShow(popupMenu)
    }

    override fun instrumentPopupMenuDismiss(popupMenu: PopupMenu) {
        interceptorFactory.getPopupInterceptor().onPopupMenuDismiss(popupMenu)
    }

    // region ListPopupWindow
    override fun instrumentListPopupWindowShow(listPopupWindow: ListPopupWindow) {
        interceptorFactory.getPopupInterceptor().onListPopupWindowShow(listPopupWindow)
    }

    override fun instrumentListPopupWindowDismiss(listPopupWindow: ListPopupWindow) {
        interceptorFactory.getPopupInterceptor().onListPopupWindowDismiss(listPopupWindow)
    }

    // region AppCompat PopupMenu
    override fun instrumentAppCompatPopupMenuShow(popupMenu: androidx.appcompat.widget.PopupMenu) {
        // AppCompat PopupMenu does not extend the platform PopupMenu, so it needs its own
        // interceptor methods.
        interceptorFactory.getPopupInterceptor().onAppCompatPopupMenuShow(popupMenu)
    }

    override fun instrumentAppCompatPopupMenuDismiss(popupMenu: androidx.appcompat.widget.PopupMenu) {
        interceptorFactory.getPopupInterceptor().onAppCompatPopupMenuDismiss(popupMenu)
    }

    // region AppCompat ListPopupWindow
    override fun instrumentAppCompatListPopupWindowShow(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) {
        interceptorFactory.getPopupInterceptor().onAppCompatListPopupWindowShow(listPopupWindow)
    }

    /**
     * Last of the show and dismiss pairs. Each show has a matching dismiss call on the same
     * interceptor.
     */
    override fun instrumentAppCompatListPopupWindowDismiss(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) {
        interceptorFactory.getPopupInterceptor().onAppCompatListPopupWindowDismiss(listPopupWindow)
    }
}
