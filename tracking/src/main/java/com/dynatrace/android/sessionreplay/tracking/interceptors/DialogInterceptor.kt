/*
 * Declares the callbacks that dialog show, create and dismiss-listener calls pass through, for
 * plain dialogs and for AlertDialog builders.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface

interface DialogInterceptor {

    fun onDialogShow(dialog: Dialog)

    fun setOnDismissListener(dialog: Dialog, listener: DialogInterface.OnDismissListener)

    fun onAlertDialogShow(builder: AlertDialog.Builder, dialog: AlertDialog)

    fun onAlertDialogCreate(builder: AlertDialog.Builder, dialog: AlertDialog)

    /**
     * Returns a builder, so a call in a builder chain can go on chaining.
     */
    fun setAlertDialogOnDismissListener(builder: AlertDialog.Builder, listener: DialogInterface.OnDismissListener): AlertDialog.Builder

}
