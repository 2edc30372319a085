/*
 * Forwards show and dismiss notifications for platform popup windows, popup menus and list popups
 * to injected tracking callbacks, and attaches a touch observer that passes every touch inside the
 * popup to trackPopupEvent without consuming it. Installing the observer is posted to the main
 * looper, so it runs after the current show call returns, when the popup's views exist. For popup
 * menus, the list view is reached by reflection along mPopup, then getPopup(), then getListView().
 * Any failure along the way is swallowed and only tracking is lost. AppCompat popups get touch
 * observers only; their show and dismiss are not reported to any callback.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListPopupWindow
import android.widget.PopupMenu
import android.widget.PopupWindow
import com.dynatrace.android.sessionreplay.tracking.interceptors.PopupInterceptor

/**
 * The six show and dismiss callbacks run synchronously in the hook that receives them, while
 * trackPopupEvent runs later from touch listeners on the main thread.
 */
class PopupInterceptorImpl(
    private val trackPopupWindowShow: (popupWindow: PopupWindow) -> Unit,
    private val trackPopupWindowDismiss: (popupWindow: PopupWindow) -> Unit,
    private val trackPopupMenuShow: (popupMenu: PopupMenu) -> Unit,
    private val trackPopupMenuDismiss: (popupMenu: PopupMenu) -> Unit,
    private val trackListPopupWindowShow: (listPopupWindow: ListPopupWindow) -> Unit,
    private val trackListPopupWindowDismiss: (listPopupWindow: ListPopupWindow) -> Unit,
    private val trackPopupEvent: (event: MotionEvent) -> Unit,
) : PopupInterceptor {

    /**
     * The show is reported at once; the touch interceptor is attached one main-looper message
     * later.
     */
    override fun onPopupWindowShow(popupWindow: PopupWindow) {
        // Track popup window show event
        trackPopupWindowShow(popupWindow)
        // Install touch listener on the popup window
        Handler(Looper.getMainLooper()).post {
            installPopupWindowTouchListener(popupWindow)
        }
    }

    /**
     * Only reports the dismiss; the interceptor set on show is left on the PopupWindow.
     */
    override fun onPopupWindowDismiss(popupWindow: PopupWindow) {
        // Track popup window dismiss event
        trackPopupWindowDismiss(popupWindow)
    }

    /**
     * Unlike the other hooks, the touch listener installer does its own posting to the main
     * looper.
     */
    override fun onPopupMenuShow(popupMenu: PopupMenu) {
        // Track popup menu show event
        trackPopupMenuShow(popupMenu)
        // Install touch listener on the popup menu view
        installPopupMenuTouchListener(popupMenu)
    }

    override fun onPopupMenuDismiss(popupMenu: PopupMenu) {
        // Track popup menu dismiss event
        trackPopupMenuDismiss(popupMenu)
    }

    override fun onListPopupWindowShow(listPopupWindow: ListPopupWindow) {
        // Track list popup window show event
        trackListPopupWindowShow(listPopupWindow)
        // Install touch listener on the list popup window
        installListPopupWindowTouchListener(listPopupWindow)
    }

    override fun onListPopupWindowDismiss(listPopupWindow: ListPopupWindow) {
        // Track list popup window dismiss event
        trackListPopupWindowDismiss(listPopupWindow)
    }

    /**
     * Sets a touch interceptor on the popup window to track touch events.
     * This allows us to track interactions within the popup window even when it consumes touch events.
     * An interceptor that the app set stays in use: it gets each touch after tracking.
     */
    private fun installPopupWindowTouchListener(popupWindow: PopupWindow) {
        // Try to set touch interceptor on the PopupWindow
        try {
            // PopupWindow has no getter for it, so the app's interceptor is read from its field.
            val appInterceptor = PopupWindow::class.java.getDeclaredField(FIELD_M_TOUCH_INTERCEPTOR)
                .apply { isAccessible = true }.get(popupWindow) as? View.OnTouchListener
            // Ours from an earlier show of the same PopupWindow: it is in place already.
            if (appInterceptor is TrackingTouchInterceptor) return
            popupWindow.setTouchInterceptor(TrackingTouchInterceptor(appInterceptor))
        } catch (e: Exception) {
            // Continue even if tracking fails
        }
    }

    /**
     * Returning the app interceptor's answer, or false without one, lets the popup's normal touch
     * handling run, so tracking never changes what the user's touch does.
     */
    private inner class TrackingTouchInterceptor(private val appInterceptor: View.OnTouchListener?) :
        View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            trackPopupEvent(event)
            return appInterceptor?.onTouch(view, event) ?: false
        }
    }

    /**
     * Installs an OnTouchListener on the popup menu's list view to track touch events.
     * Uses reflection to access the internal list view within the popup menu.
     */
    private fun installPopupMenuTouchListener(popupMenu: PopupMenu) {
            // Deferred so the menu's internal popup and its list view have been created by the
            // time reflection runs.
            Handler(Looper.getMainLooper()).post {
            try {
                // PopupMenu has a private field mPopup which is a MenuPopupHelper or similar
                // We need to use reflection to access it
                val mPopupField = popupMenu.javaClass.getDeclaredField(FIELD_M_POPUP)
                // The field is private, so the access check must be turned off before it can be
                // read.
                mPopupField.isAccessible = true
                // A null helper means there is no popup to reach, so the post ends without a
                // listener.
                val menuPopupHelper = mPopupField.get(popupMenu) ?: return@post

                // MenuPopupHelper has a method getPopup() which returns the menu popup
                val getPopupMethod = menuPopupHelper.javaClass.getMethod(METHOD_GET_POPUP)
                // getMethod finds only public methods; if the name is absent,
                // NoSuchMethodException is caught below and nothing is installed.
                val listPopupWindow = getPopupMethod.invoke(menuPopupHelper) ?: return@post

                // The menu popup has a getListView() method
                val getListViewMethod = listPopupWindow.javaClass.getMethod(METHOD_GET_LIST_VIEW)
                // The popup's class is not public, so the access check must be turned off.
                getListViewMethod.isAccessible = true
                // A result that is not a View ends the attempt quietly rather than throwing a cast
                // error.
                val listView = getListViewMethod.invoke(listPopupWindow) as? View ?: return@post

                // Install touch listener on the list view
                listView.setOnTouchListener { _, event ->
                    trackPopupEvent(event)
                    // Don't consume the event, let it continue to list items
                    false
                }
                    } catch (e: Exception) {
                // Continue even if tracking fails - don't break popup menu functionality
            }
        }
    }

    /**
     * Installs an OnTouchListener on the list popup window's ListView to track touch events.
     */
    private fun installListPopupWindowTouchListener(listPopupWindow: ListPopupWindow) {
            // Posted because the ListView of a ListPopupWindow may not exist until the show has
            // completed.
            Handler(Looper.getMainLooper()).post {
            try {
                // A null listView means the popup has no list yet, so nothing is attached.
                val listView = listPopupWindow.listView ?: return@post

                // Check if we already have a touch listener attached
                val existingListener = listView.getTag("list_popup_touch_listener".hashCode())
                // The tag acts as a marker that survives repeated shows on the same ListView, so a
                // second show does not replace the listener.
                if (existingListener != null) {
                    return@post // Already attached
                }

                // Install touch listener on the ListView
                listView.setOnTouchListener { _, event ->
                    trackPopupEvent(event)
                    // Don't consume the event, let it continue to list items
                    false
                }

                // Mark as attached
                listView.setTag("list_popup_touch_listener".hashCode(), true)
            } catch (e: Exception) {
                // Continue even if tracking fails - don't break list popup window functionality
            }
        }
    }

    /**
     * Installs an OnTouchListener on the AppCompat popup menu's list view.
     */
    private fun installAppCompatPopupMenuTouchListener(popupMenu: androidx.appcompat.widget.PopupMenu) {
            // Follows the same reflection chain as the platform PopupMenu, and adds the tag guard
            // used by the list popup path.
            Handler(Looper.getMainLooper()).post {
            try {
                // AppCompatPopupMenu uses similar structure to regular PopupMenu
                val mPopupField = popupMenu.javaClass.getDeclaredField(FIELD_M_POPUP)
                mPopupField.isAccessible = true
                // A missing helper ends the post without attaching anything.
                val menuPopupHelper = mPopupField.get(popupMenu) ?: return@post

                val getPopupMethod = menuPopupHelper.javaClass.getMethod(METHOD_GET_POPUP)
                // Invoked reflectively, so the returned popup is typed only as Any.
                val listPopupWindow = getPopupMethod.invoke(menuPopupHelper) ?: return@post

                val getListViewMethod = listPopupWindow.javaClass.getMethod(METHOD_GET_LIST_VIEW)
                // The popup's class (StandardMenuPopup, CascadingMenuPopup) is not public.
                getListViewMethod.isAccessible = true
                // The safe cast makes any non-View result end the post instead of failing.
                val listView = getListViewMethod.invoke(listPopupWindow) as? View ?: return@post

                // Check if we already have a touch listener attached
                val existingListener = listView.getTag("appcompat_popup_menu_touch_listener".hashCode())
                // A marker from an earlier show means the listener is already in place on this
                // list view.
                if (existingListener != null) {
                    return@post // Already attached
                }

                // setOnTouchListener replaces any single listener already set on this list view.
                listView.setOnTouchListener { _, event ->
                    trackPopupEvent(event)
                    // Not consuming the event keeps item selection working.
                    false
                }

                // Mark as attached
                listView.setTag("appcompat_popup_menu_touch_listener".hashCode(), true)
            } catch (e: Exception) {
                // Continue even if tracking fails
            }
        }
    }

    /**
     * Installs an OnTouchListener on the AppCompat list popup window's ListView.
     */
    private fun installAppCompatListPopupWindowTouchListener(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) {
            Handler(Looper.getMainLooper()).post {
            try {
                // Same guard as the platform list popup: no ListView, no listener.
                val listView = listPopupWindow.listView ?: return@post

                // Check if we already have a touch listener attached
                val existingListener = listView.getTag("appcompat_list_popup_touch_listener".hashCode())
                // A separate tag key is used for each popup kind, so markers from different paths
                // do not collide on one view.
                if (existingListener != null) {
                    return@post // Already attached
                }

                // The listener forwards each MotionEvent and returns false so the list still
                // handles the touch.
                listView.setOnTouchListener { _, event ->
                    trackPopupEvent(event)
                    // Don't consume the event, let it continue to list items
                    false
                }

                // Mark as attached
                listView.setTag("appcompat_list_popup_touch_listener".hashCode(), true)
            } catch (e: Exception) {
                // Continue even if tracking fails - don't break list popup window functionality
            }
        }
    }

    /**
     * Called when an AppCompat PopupMenu is shown - installs touch listener on its list view.
     */
    override fun onAppCompatPopupMenuShow(popupMenu: androidx.appcompat.widget.PopupMenu) {
        // Only a touch listener is installed; no show callback is invoked for AppCompat menus.
        installAppCompatPopupMenuTouchListener(popupMenu)
    }

    /**
     * Called when an AppCompat PopupMenu is dismissed.
     */
    override fun onAppCompatPopupMenuDismiss(popupMenu: androidx.appcompat.widget.PopupMenu) {
    }

    /**
     * Called when an AppCompat ListPopupWindow is shown - installs touch listener on its ListView.
     */
    override fun onAppCompatListPopupWindowShow(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) {
        // Likewise, no show callback is invoked; only the touch listener is installed.
        installAppCompatListPopupWindowTouchListener(listPopupWindow)
    }

    /**
     * Called when an AppCompat ListPopupWindow is dismissed.
     */
    override fun onAppCompatListPopupWindowDismiss(listPopupWindow: androidx.appcompat.widget.ListPopupWindow) {
    }

    /**
     * These names are looked up by reflection at run time, so they must match the member names in
     * the popup classes exactly.
     */
    companion object {
        private const val METHOD_GET_POPUP = "getPopup"
        private const val METHOD_GET_LIST_VIEW = "getListView"
        private const val FIELD_M_POPUP = "mPopup"
        private const val FIELD_M_TOUCH_INTERCEPTOR = "mTouchInterceptor"
    }
}
