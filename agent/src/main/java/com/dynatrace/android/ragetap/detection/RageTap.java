package com.dynatrace.android.ragetap.detection;

/**
 * A burst of taps on about the same spot in a short time.
 */
public class RageTap {

    private final TapData firstTap;
    private final TapData lastTap;
    private final int numOfTaps;

    public RageTap(TapData firstTap, TapData lastTap, int numOfTaps) {
        this.firstTap = firstTap;
        this.lastTap = lastTap;
        this.numOfTaps = numOfTaps;
    }

    public TapData getFirstTap() {
        return firstTap;
    }

    public TapData getLastTap() {
        return lastTap;
    }

    public int getNumOfTaps() {
        return numOfTaps;
    }
}
