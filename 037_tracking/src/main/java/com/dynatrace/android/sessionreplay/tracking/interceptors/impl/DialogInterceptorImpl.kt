package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.Window
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.interceptors.DialogInterceptor

/**
 * Set membership controls whether the tracking dismiss listener is still needed.
 */
internal class DialogInterceptorImpl(
        private val trackShow: (Dialog) -> Unit,
        private val trackDismiss: (Dialog) -> Unit,
) : DialogInterceptor {

    private val standardDialogs = mutableSetOf<Dialog>()
    private val nativeAlertDialogBuilders = mutableSetOf<AlertDialog.Builder>()

    override fun onDialogShow(dialog: Dialog) {
        // This dialog already has a dismiss listener, so replacing it would drop the app's
        // listener.
        if (standardDialogs.contains(dialog)) {
            trackShow(dialog)
            installDialogTouchListener(dialog)
            return
        }
        trackShow(dialog)
        installDialogTouchListener(dialog)
        standardDialogs.add(dialog)
        // Set only on first show, so later shows never overwrite a listener.
        dialog.setOnDismissListener { trackDismiss.invoke(dialog) }
    }

    // Wraps the dialog window callback so touches are reported in screen coordinates
    // before being passed on to the original callback.
    private fun installDialogTouchListener(dialog: Dialog) {
        val window = dialog.window ?: return
        val originalCallback = window.callback
        window.callback = object : Window.Callback by originalCallback {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // Event rebuilt from rawX and rawY to get screen coordinates; meta state is 0.
                val screenEvent = MotionEvent.obtain(event.downTime, event.eventTime, event.action, event.rawX, event.rawY, 0)
                TrackingManager.trackingApi.trackDialogEvent(screenEvent)
                // Recycled right after tracking, so trackDialogEvent must not keep the event.
                screenEvent.recycle()
                // Returns false when the window had no original callback.
                return originalCallback?.dispatchTouchEvent(event) ?: false
            }
        }
    }

    override fun setOnDismissListener(dialog: Dialog, listener: DialogInterface.OnDismissListener) {
        // Registered before show so onDialogShow keeps this wrapped listener instead of replacing
        // it.
        standardDialogs.add(dialog)
        dialog.setOnDismissListener {
            // Dismiss is tracked before the app listener runs.
            trackDismiss.invoke(dialog)
            listener.onDismiss(it)
        }
    }

    override fun onAlertDialogShow(builder: AlertDialog.Builder, dialog: AlertDialog) {
        trackShow(dialog)
        installDialogTouchListener(dialog)
        if (!standardDialogs.contains(dialog)) {
            standardDialogs.add(dialog)
        }
        // Builders seen before already track dismiss, so no listener is set for them.
        if (!nativeAlertDialogBuilders.contains(builder)) {
            dialog.setOnDismissListener { trackDismiss.invoke(dialog) }
        }
        nativeAlertDialogBuilders.add(builder)
    }

    override fun onAlertDialogCreate(builder: AlertDialog.Builder, dialog: AlertDialog) {
        // Registering the builder here stops onAlertDialogShow from replacing its dismiss
        // listener.
        nativeAlertDialogBuilders.add(builder)
        standardDialogs.add(dialog)
        installDialogTouchListener(dialog)
    }

    override fun setAlertDialogOnDismissListener(builder: AlertDialog.Builder, listener: DialogInterface.OnDismissListener): AlertDialog.Builder {
        nativeAlertDialogBuilders.add(builder)
        return builder.setOnDismissListener { dialog ->
            (dialog as? Dialog)?.let(trackDismiss)
            listener.onDismiss(dialog)
        }
    }

}
