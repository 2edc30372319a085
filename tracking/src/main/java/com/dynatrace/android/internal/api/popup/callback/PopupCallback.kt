/*
 * Forwards show and dismiss events of AppCompat PopupMenu and ListPopupWindow to the tracking
 * manager's interception API, one stateless static method per event, with no state shared between
 * calls.
 */
package com.dynatrace.android.internal.api.popup.callback

import androidx.appcompat.widget.ListPopupWindow
import androidx.appcompat.widget.PopupMenu
import com.dynatrace.android.sessionreplay.tracking.TrackingManager
import kotlin.jvm.JvmStatic

/**
 * Static entry points for AppCompat popups. A null popup returns early, so nothing reaches the
 * interception API.
 */
object PopupCallback {

    @JvmStatic
    fun onAppCompatPopupMenuShow(popupMenu: PopupMenu?) {
        if (popupMenu == null) return
        TrackingManager.interceptionApi.instrumentAppCompatPopupMenuShow(popupMenu)
    }

    /**
     * Dismiss is forwarded on its own; nothing here checks that a matching show call came first.
     */
    @JvmStatic
    fun onAppCompatPopupMenuDismiss(popupMenu: PopupMenu?) {
        if (popupMenu == null) return
        TrackingManager.interceptionApi.instrumentAppCompatPopupMenuDismiss(popupMenu)
    }

    @JvmStatic
    fun onAppCompatListPopupWindowShow(listPopupWindow: ListPopupWindow?) {
        if (listPopupWindow == null) return
        TrackingManager.interceptionApi.instrumentAppCompatListPopupWindowShow(listPopupWindow)
    }

    @JvmStatic
    fun onAppCompatListPopupWindowDismiss(listPopupWindow: ListPopupWindow?) {
        if (listPopupWindow == null) return
        TrackingManager.interceptionApi.instrumentAppCompatListPopupWindowDismiss(listPopupWindow)
    }
}
