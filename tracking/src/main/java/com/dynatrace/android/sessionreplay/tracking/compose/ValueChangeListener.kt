/*
 * Callback interface that receives each new value of type T.
 */
package com.dynatrace.android.sessionreplay.tracking.compose

interface ValueChangeListener<T> {
    fun onValueChanged(newValue: T)
}
