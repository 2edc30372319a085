package com.dynatrace.android.window;

import android.view.Window;

/**
 * Makes the listeners the agent attaches to each activity window.
 */
public interface WindowListenerFactory {

    OnTouchEventListener generateOnTouchEventListener(Window window);

    OnKeyEventListener generateOnKeyEventListener();
}
