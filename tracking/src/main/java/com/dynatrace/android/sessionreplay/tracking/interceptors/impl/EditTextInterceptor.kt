/*
 * Attaches input tracking to an EditText: focus changes report the field's class name, resource
 * entry name and current text, and typed text is reported through a text watcher unless the field
 * is secured. The secured and masked flags are computed once, at interception time, and a secured
 * field is always treated as masked. The field's existing focus listener is kept and is called
 * after the tracking handlers.
 */
package com.dynatrace.android.sessionreplay.tracking.interceptors.impl

import android.content.res.Resources
import android.view.View
import android.widget.EditText
import com.dynatrace.android.logging.DTLogger
import com.dynatrace.android.sessionreplay.tracking.extensions.hasValidId
import com.dynatrace.android.sessionreplay.tracking.interceptors.ViewInterceptor
import com.dynatrace.android.sessionreplay.tracking.listeners.TrackableTextWatcher
import com.dynatrace.android.sessionreplay.tracking.model.UIView
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

internal class EditTextInterceptor(
        private val maskingValidator: Validation<in View>,
        private val securedViewValidator: Validation<in View>,
        private val inputTakeFocusHandler: (view: View, className: String, resourceName: String, text: String, isSecured: Boolean, isMasked: Boolean) -> Unit,
        private val inputLoseFocusHandler: (view: View, className: String, resourceName: String, text: String) -> Unit,
        private val inputTextChangeHandler: (view: View, text: String) -> Unit
) : ViewInterceptor<EditText> {

    companion object {
        private const val UNKNOWN_RESOURCE_NAME = "Unknown name"
    }

    override fun interceptView(editText: EditText) {
        val id = editText.id
        val name = getResourceName(editText)
        val field = editText.javaClass.simpleName
        val isSecured = securedViewValidator.validate(editText)
        // Example: secured true gives masked true without calling the masking validator; secured
        // false leaves the result to the masking validator.
        val isMasked = isSecured || maskingValidator.validate(editText)
        DTLogger.tracking("Intercepting EditText $id name: $name")

        // Captured before it is replaced, so the app's own focus listener still runs after
        // tracking.
        val preFocusListener = editText.onFocusChangeListener
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val value = (v as EditText).text.toString()
            if (hasFocus) {
                DTLogger.tracking("EditText $name has focus.")
                inputTakeFocusHandler(v, field, name, value, isSecured, isMasked)
            } else {
                DTLogger.tracking("EditText $name lost focus.")
                inputLoseFocusHandler(v, field, name, value)
            }
            preFocusListener?.onFocusChange(v, hasFocus)
        }
        // A secured field gets no text watcher from this method, so its keystrokes are not
        // reported.
        if (!isSecured) {
            val textWatcher = TrackableTextWatcher(inputTextChangeHandler, UIView(editText))
            editText.addTextChangedListener(textWatcher)
        }
        // A field that is already focused when intercepted gets no focus-change callback, so focus
        // is reported here directly.
        if (editText.hasFocus()) {
            inputTakeFocusHandler(editText, field, name, editText.text.toString(), isSecured, isMasked)
        }
    }

    /**
     * Returns the constant when the id is not valid or has no resource entry.
     */
    private fun getResourceName(editText: EditText): String {
        return if (editText.hasValidId()) {
            try {
                editText.resources.getResourceEntryName(editText.id)
            } catch (e: Resources.NotFoundException) {
                UNKNOWN_RESOURCE_NAME
            }
        } else {
            UNKNOWN_RESOURCE_NAME
        }
    }

}
