package com.dynatrace.android.window;

import android.view.KeyEvent;

/**
 * Gets every key event a window dispatches, before the window handles it.
 */
public interface OnKeyEventListener {

    void onKeyEvent(KeyEvent keyEvent);
}
