/*
 * Lets the agent watch every touch and key event of a window without changing how the window
 * handles it. Each dispatch first runs the listeners in list order, then returns whatever the
 * wrapped callback returns. A listener that throws stops the loop, and the wrapped callback is
 * then not reached for that event.
 */
package com.dynatrace.android.window;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import java.util.List;

/**
 * Window callback that shows touch and key events to the listeners, then hands them to the
 * callback it wraps.
 */
public class WindowCallbackInterceptor extends WindowCallbackWrapper {

    private final List<OnTouchEventListener> touchListeners;
    private final List<OnKeyEventListener> keyListeners;

    public WindowCallbackInterceptor(Window.Callback wrapped, List<OnTouchEventListener> touchListeners,
                                     List<OnKeyEventListener> keyListeners) {
        super(wrapped);
        this.touchListeners = touchListeners;
        this.keyListeners = keyListeners;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        for (OnTouchEventListener listener : touchListeners) {
            listener.onTouchEvent(event);
        }
        // Listeners return nothing, so none of them can consume the event; the result is always
        // the wrapped callback's.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (OnKeyEventListener listener : keyListeners) {
            listener.onKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
