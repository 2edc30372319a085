/*
 * Turns a window's touch events into taps and groups the taps into bursts. onTouchEvent pairs a
 * one-finger down with its up into a TapData. onTap appends each tap, first closing a burst it
 * does not fit, and a main-thread handler closes the burst when no tap follows in time.
 * finishBurst reports bursts while a session exists and recycles the copied events it does not
 * hand on.
 */
package com.dynatrace.android.ragetap.detection;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.window.OnTouchEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds rage taps in the touch events of a window: at least MIN_TAPS short one-finger taps, each
 * starting at most MAX_TAP_INTERVAL ms after the previous one ended and within MAX_TAP_DISTANCE
 * pixels of the first. A burst ends with a tap that does not fit or when no tap follows in time;
 * then the listener is told. Runs on the main thread.
 */
public class RageTapDetector implements OnTouchEventListener {

    static final int MIN_TAPS = 3;
    static final long MAX_TAP_DURATION = 300;
    static final long MAX_TAP_INTERVAL = 300;
    static final float MAX_TAP_DISTANCE = 100f;

    private final RageTapListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishBurst = this::finishBurst;
    private final List<TapData> burst = new ArrayList<>();
    /**
     * A copy of the last down event not yet matched by an up; the detector owns it and must
     * recycle it.
     */
    private MotionEvent pendingDown;

    public RageTapDetector(RageTapListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                discardPendingDown();
                // A copy is kept rather than the event itself; a new down first drops any
                // unmatched earlier one.
                pendingDown = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_UP:
                // A down at 1000 ms and an up at 1250 ms, 40 px away, make a tap; an up at 1400 ms
                // does not.
                if (pendingDown != null && event.getEventTime() - pendingDown.getEventTime() <= MAX_TAP_DURATION
                        && distance(pendingDown, event) <= MAX_TAP_DISTANCE) {
                    onTap(new TapData(pendingDown, MotionEvent.obtain(event)));
                    // Clearing the field hands the down copy to the TapData, so the discard below
                    // does not recycle it.
                    pendingDown = null;
                }
                discardPendingDown();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                discardPendingDown();
                break;
            default:
                break;
        }
    }

    private void onTap(TapData tap) {
        if (!burst.isEmpty()) {
            TapData last = burst.get(burst.size() - 1);
            // The interval is measured from the last tap's up, the distance from the burst's first
            // down.
            if (tap.getTapDown().getEventTime() - last.getTapUp().getEventTime() > MAX_TAP_INTERVAL
                    || distance(burst.get(0).getTapDown(), tap.getTapDown()) > MAX_TAP_DISTANCE) {
                finishBurst();
            }
        }
        burst.add(tap);
        handler.removeCallbacks(finishBurst);
        // Rescheduling on each tap closes the burst 300 ms after the latest tap unless another one
        // comes first.
        handler.postDelayed(finishBurst, MAX_TAP_INTERVAL);
    }

    private void finishBurst() {
        handler.removeCallbacks(finishBurst);
        boolean reported = false;
        if (burst.size() >= MIN_TAPS) {
            RageTap rageTap = new RageTap(burst.get(0), burst.get(burst.size() - 1), burst.size());
            Session session = Session.currentSession();
            if (session != null) {
                listener.onRageTap(session, rageTap, true);
                reported = true;
            }
        }
        for (int i = 0; i < burst.size(); i++) {
            // When the burst is reported, its first and last taps stay unrecycled for the RageTap;
            // all other taps, and every tap of an unreported burst, are recycled.
            if (!reported || (i != 0 && i != burst.size() - 1)) {
                burst.get(i).getTapDown().recycle();
                burst.get(i).getTapUp().recycle();
            }
        }
        burst.clear();
    }

    private void discardPendingDown() {
        if (pendingDown != null) {
            pendingDown.recycle();
            pendingDown = null;
        }
    }

    private static float distance(MotionEvent a, MotionEvent b) {
        return (float) Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }
}
