package com.dynatrace.android.ragetap.detection;

import android.view.MotionEvent;

/**
 * The down and up events of one tap (copies the tap owns).
 */
public class TapData {

    private final MotionEvent tapDown;
    private final MotionEvent tapUp;

    public TapData(MotionEvent tapDown, MotionEvent tapUp) {
        this.tapDown = tapDown;
        this.tapUp = tapUp;
    }

    public MotionEvent getTapDown() {
        return tapDown;
    }

    public MotionEvent getTapUp() {
        return tapUp;
    }
}
