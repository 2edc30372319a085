/*
 * Supplies one interceptor for each kind of tracked UI element: list reloads, scrolling,
 * fragments, text input, view groups, web loads, keyboard, compound buttons, radio groups, dialogs
 * and popups, so the concrete classes are chosen in one place.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound.CompoundButtonInterceptor
import com.dynatrace.android.sessionreplay.tracking.interceptors.impl.compound.RadioGroupInterceptor

internal interface InterceptorFactory {

    /**
     * Typed on View, while the edit-text and view-group getters return interceptors narrowed to
     * EditText and ViewGroup.
     */
    fun getTableReloadInterceptor(): ReloadInterceptor<View>

    fun getViewScrollViewInterceptor(): ViewInterceptor<View>

    fun getListViewScrollInterceptor(): AbsListViewScrollInterceptor

    fun getFragmentInterceptor(): FragmentInterceptor<View>

    fun getEditTextInterceptor(): ViewInterceptor<EditText>

    fun getViewInterceptor(): ViewInterceptor<ViewGroup>

    fun getWebLoadInterceptor(): WebLoadInterceptor

    fun getKeyboardInterceptor(): KeyboardInterceptor

    fun getCompoundButtonInterceptor(): CompoundButtonInterceptor

    fun getRadioGroupInterceptor(): RadioGroupInterceptor

    fun getDialogInterceptor(): DialogInterceptor

    fun getPopupInterceptor(): PopupInterceptor

}
