/*
 * Reports dialog show and dismiss through the two supplied callbacks and mirrors each dialog's
 * touches to the tracking API. Weak-keyed sets record which dialogs already report dismiss, which
 * AlertDialog builders carry a wrapped dismiss listener, and which dialogs already have a wrapped
 * window callback, so nothing is wrapped twice and entries drop out once a dialog is collected.
 * The dismiss-listener hooks must run before the show hooks for an app listener to survive,
 * because a dialog not yet recorded gets its dismiss listener replaced on first show.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.Window
import java.util.Collections
import java.util.WeakHashMap
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import com.dynatrace.android.sessionreplay.tracking.interceptors.DialogInterceptor

internal class DialogInterceptorImpl(
        private val trackShow: (Dialog) -> Unit,
        private val trackDismiss: (Dialog) -> Unit,
) : DialogInterceptor {

    /**
     * Dialogs whose dismiss is already reported; on show, a dialog found here keeps its current
     * dismiss listener.
     */
    private val standardDialogs: MutableSet<Dialog> = Collections.newSetFromMap(WeakHashMap<Dialog, Boolean>())
    /**
     * Builders whose dismiss listener was wrapped by setAlertDialogOnDismissListener, so the
     * dialogs they build already report dismiss.
     */
    private val nativeAlertDialogBuilders: MutableSet<AlertDialog.Builder> = Collections.newSetFromMap(WeakHashMap<AlertDialog.Builder, Boolean>())
    private val touchTrackedDialogs: MutableSet<Dialog> = Collections.newSetFromMap(WeakHashMap<Dialog, Boolean>())

    override fun onDialogShow(dialog: Dialog) {
        // A known dialog reports show again on every show, but its dismiss listener is left alone.
        if (standardDialogs.contains(dialog)) {
            trackShow(dialog)
            installDialogTouchListener(dialog)
            return
        }
        trackShow(dialog)
        installDialogTouchListener(dialog)
        standardDialogs.add(dialog)
        // This path has no app listener to chain, so any listener set directly on the dialog
        // before is replaced.
        dialog.setOnDismissListener { trackDismiss.invoke(dialog) }
    }

    // Wraps the dialog window callback so touches are reported in screen coordinates
    // before being passed on to the original callback.
    private fun installDialogTouchListener(dialog: Dialog) {
        // A dialog without a window is not recorded, so a later call can still wrap it.
        val window = dialog.window ?: return
        // Add returns false for a dialog that is already wrapped, so showing a dialog again never
        // stacks wrappers.
        if (!touchTrackedDialogs.add(dialog)) return
        val originalCallback = window.callback
        // Delegation passes every other callback method to the original callback unchanged.
        window.callback = object : Window.Callback by originalCallback {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // The copy keeps the original times and action but uses raw screen coordinates and
                // metaState 0; it is recycled after tracking, and the original event is dispatched
                // untouched.
                val screenEvent = MotionEvent.obtain(event.downTime, event.eventTime, event.action, event.rawX, event.rawY, 0)
                TrackingManager.trackingApi.trackDialogEvent(screenEvent)
                screenEvent.recycle()
                // Returns false, meaning not handled, when there is no original callback.
                return originalCallback?.dispatchTouchEvent(event) ?: false
            }
        }
    }

    override fun setOnDismissListener(dialog: Dialog, listener: DialogInterface.OnDismissListener) {
        // Recording the dialog first makes a later onDialogShow keep this wrapped listener rather
        // than replace it.
        standardDialogs.add(dialog)
        dialog.setOnDismissListener {
            // Dismiss is reported before the event reaches the app's listener.
            trackDismiss.invoke(dialog)
            listener.onDismiss(it)
        }
    }

    override fun onAlertDialogShow(builder: AlertDialog.Builder, dialog: AlertDialog) {
        trackShow(dialog)
        installDialogTouchListener(dialog)
        // Checked before adding, so a dialog recorded by onAlertDialogCreate or
        // setOnDismissListener keeps its listener.
        val knownDialog = standardDialogs.contains(dialog)
        if (!knownDialog) {
            standardDialogs.add(dialog)
        }
        // Dialogs seen before and builders with a tracking dismiss listener already track dismiss,
        // so no listener is set for them.
        if (!knownDialog && !nativeAlertDialogBuilders.contains(builder)) {
            dialog.setOnDismissListener { trackDismiss.invoke(dialog) }
        }
    }

    override fun onAlertDialogCreate(builder: AlertDialog.Builder, dialog: AlertDialog) {
        // Registering the dialog here stops onAlertDialogShow from replacing its dismiss
        // listener.
        if (!nativeAlertDialogBuilders.contains(builder)) {
            // A builder from setAlertDialogOnDismissListener already reports dismiss through its
            // own listener, so none is set here.
            dialog.setOnDismissListener { trackDismiss.invoke(dialog) }
        }
        standardDialogs.add(dialog)
        installDialogTouchListener(dialog)
    }

    override fun setAlertDialogOnDismissListener(builder: AlertDialog.Builder, listener: DialogInterface.OnDismissListener): AlertDialog.Builder {
        nativeAlertDialogBuilders.add(builder)
        // Dismiss is reported only when the interface is a Dialog, and the app listener is called
        // after it in every case.
        return builder.setOnDismissListener { dialog ->
            (dialog as? Dialog)?.let(trackDismiss)
            listener.onDismiss(dialog)
        }
    }

}
