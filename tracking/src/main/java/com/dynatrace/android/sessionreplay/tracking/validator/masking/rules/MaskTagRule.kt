package com.dynatrace.android.sessionreplay.tracking.validator.masking.rules

import android.view.View
import com.dynatrace.android.sessionreplay.tracking.validator.Validation

/**
 * Validates whether a view should be masked based on its
 * tag containing the [MaskTagRule.MASKING_TAG] sentinel string
 */
internal class MaskTagRule : Validation<View> {
    override fun validate(subject: View): Boolean {
        // Only a tag equal to this string matches; a null or any other tag never does.
        return MASKING_TAG == subject.tag
    }

    private companion object {
        const val MASKING_TAG = "data-dtrum-mask"
    }
}
