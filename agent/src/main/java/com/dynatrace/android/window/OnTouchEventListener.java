package com.dynatrace.android.window;

import android.view.MotionEvent;

/**
 * Gets every touch event a window dispatches, before the window handles it.
 */
public interface OnTouchEventListener {

    void onTouchEvent(MotionEvent motionEvent);
}
