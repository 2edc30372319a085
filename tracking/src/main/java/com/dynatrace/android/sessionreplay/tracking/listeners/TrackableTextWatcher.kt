/*
 * Forwards each text change to the callback as the full current text, together with the tracked
 * view; the before and after hooks do nothing.
 */
package com.dynatrace.android.sessionreplay.tracking.listeners

import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.dynatrace.android.sessionreplay.tracking.model.UIView

internal class TrackableTextWatcher(
    private val inputTextChange: (view: View, currentInput: String) -> Unit,
    private val currentView: UIView,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int,
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int,
    ) {
        // If the UIView no longer holds a view, the change is dropped.
        currentView.view?.let {
            inputTextChange.invoke(it, s.toString())
        }
    }

    override fun afterTextChanged(s: Editable) {
    }
}
