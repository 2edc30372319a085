/*
 * Declares paired show and dismiss callbacks for popup windows, popup menus and list popups, in
 * both the platform and the AppCompat widget forms.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.widget.ListPopupWindow
import android.widget.PopupMenu
import android.widget.PopupWindow

interface PopupInterceptor {

    fun onPopupWindowShow(popupWindow: PopupWindow)
    fun onPopupWindowDismiss(popupWindow: PopupWindow)

    fun onPopupMenuShow(popupMenu: PopupMenu)
    fun onPopupMenuDismiss(popupMenu: PopupMenu)

    fun onListPopupWindowShow(listPopupWindow: ListPopupWindow)
    fun onListPopupWindowDismiss(listPopupWindow: ListPopupWindow)

    /**
     * AppCompat classes are written fully qualified because their simple names clash with the
     * imported platform classes.
     */
    fun onAppCompatPopupMenuShow(popupMenu: androidx.appcompat.widget.PopupMenu)
    fun onAppCompatPopupMenuDismiss(popupMenu: androidx.appcompat.widget.PopupMenu)

    fun onAppCompatListPopupWindowShow(listPopupWindow: androidx.appcompat.widget.ListPopupWindow)
    fun onAppCompatListPopupWindowDismiss(listPopupWindow: androidx.appcompat.widget.ListPopupWindow)

}
