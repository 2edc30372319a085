/*
 * Passes password-style fields: a TextView with a password input variation, or a Material
 * TextInputLayout whose first child is a FrameLayout holding such a field among its direct
 * children.
 */
package com.dynatrace.android.sessionreplay.tracking.validator.masking.rules

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

class SecuredViewValidator : Validation<View> {

    private companion object {
        private const val MASK_FOR_BITS = 0x0FF0
    }

    override fun validate(subject: View): Boolean {
        return isSecuredTextView(subject) || isSecuredTextInputLayout(subject)
    }

    private fun isSecuredTextInputLayout(subject: View): Boolean {
        if (!isTextInputLayout(subject)) {
            return false
        }
        var isSecuredTextInputLayout = false

        // Only the first child is inspected, and only when it is a FrameLayout; any other layout
        // gives false.
        val editTextParentView = (subject as? ViewGroup)?.getChildAt(0) as? FrameLayout

        if (editTextParentView != null) {
            for (i in 0 until editTextParentView.childCount) {
                val editText = editTextParentView.getChildAt(i)
                isSecuredTextInputLayout = isSecuredTextView(editText) || isSecuredTextInputLayout
            }
        }

        return isSecuredTextInputLayout
    }

    private fun isTextInputLayout(subject: View): Boolean {
        // The class is matched by exact name, so subclasses of TextInputLayout are not recognised.
        val noChildren = (subject as? ViewGroup)?.childCount == 0
        return subject.javaClass.name == "com.google.android.material.textfield.TextInputLayout" && !noChildren
    }

    private fun isSecuredTextView(subject: View): Boolean {
        if (subject !is TextView) {
            return false
        }

        // The class bits are dropped. For example, 0x81 (text class plus text password variation)
        // becomes 0x80, which matches TYPE_TEXT_VARIATION_PASSWORD.
        val extractedVariation = (subject.inputType) and MASK_FOR_BITS
        val isTxtPassword = ((extractedVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
            (extractedVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
        // The number password variation shares its value with a text variation, so it counts only
        // when the class is number.
        val isNumPassword = extractedVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD &&
            ((subject.inputType) and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
        val isWebPassword = extractedVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD

        return isTxtPassword || isNumPassword || isWebPassword
    }
}
