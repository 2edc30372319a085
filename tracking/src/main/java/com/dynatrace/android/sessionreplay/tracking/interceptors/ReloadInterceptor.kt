/*
 * Declares one hook that receives an adapter together with a view of type T.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors

import android.view.View
import android.widget.Adapter

interface ReloadInterceptor<T : View> {

    fun interceptTableReload(adapter: Adapter, view: T)

}
