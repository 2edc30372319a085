/*
 * Declares callbacks for input start, each keystroke and input end. All of them take a Date and
 * the view's metadata. Only onInputStart takes a plain Boolean masked flag and no bitmap;
 * onKeystroke and onInputEnd take a MaskedState and a nullable bitmap.
 */
package com.dynatrace.android.sessionreplay.tracking.observer

import android.graphics.Bitmap
import com.dynatrace.android.sessionreplay.tracking.model.InputEndMetadata
import com.dynatrace.android.sessionreplay.tracking.model.InputStartMetadata
import com.dynatrace.android.sessionreplay.tracking.model.KeystrokeMetadata
import com.dynatrace.android.sessionreplay.tracking.model.MaskedState
import com.dynatrace.android.sessionreplay.tracking.model.ViewMetadata
import java.util.Date

interface InputObserver {
    fun onInputStart(
        time: Date,
        viewMetadata: ViewMetadata,
        isMasked: Boolean,
        inputStartMetadata: InputStartMetadata,
    )

    /**
     * The bitmap has no default value, unlike several ScreenObserver callbacks, so callers of this
     * method and of onInputEnd must pass it explicitly, even when it is null.
     */
    fun onKeystroke(
        time: Date,
        viewMetadata: ViewMetadata,
        maskedState: MaskedState,
        keystrokeMetadata: KeystrokeMetadata,
        bitmap: Bitmap?,
    )

    fun onInputEnd(
        time: Date,
        viewMetadata: ViewMetadata,
        maskedState: MaskedState,
        inputEndMetadata: InputEndMetadata,
        bitmap: Bitmap?,
    )
}
