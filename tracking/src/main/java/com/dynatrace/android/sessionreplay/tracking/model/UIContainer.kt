package com.dynatrace.android.sessionreplay.tracking.model

import android.view.View
import android.view.Window
import com.dynatrace.android.sessionreplay.tracking.screenshot.masking.MaskedArea
import java.lang.ref.WeakReference

abstract class UIContainer(
    view: View?,
    window: Window?
) {
    // Save a weak reference to the view to avoid memory leaks, otherwise saving a strong reference
    // could cause the view not to be GCed when it should be.
    // This weak reference is only used for ad-hoc scanning for view metadata and other ad-hoc processing.
    // We are not generally storing these values.
    // Always use the view and window getters and setters here

    private var _view: WeakReference<View?>? = WeakReference(view)
    internal var view: View?
        get() = _view?.get()
        set(value) {
            // Setting null drops the reference itself, so the getter then returns null.
            _view = value?.let { WeakReference(value) }
        }

    private var _window: WeakReference<Window?>? = WeakReference(window)
    internal var window: Window?
        get() = _window?.get()
        set(value) {
            _window = value?.let { WeakReference(value) }
        }

    abstract val metadata: ViewMetadata?

    val containerView: View? get() = view
    val containerWindow: Window? get() = window

    abstract val maskedAreas: List<MaskedArea>
}
