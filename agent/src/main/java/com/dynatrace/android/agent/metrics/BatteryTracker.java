package com.dynatrace.android.agent.metrics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery level from the sticky battery broadcast.
 */
public class BatteryTracker {

    private final Context context;

    public BatteryTracker(Context context) {
        this.context = context;
    }

    /**
     * @return the battery level in percent, or -1 when the platform does not tell it
     */
    public int captureBatteryLevel() {
        Intent batteryStatus;
        try {
            batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (RuntimeException e) {
            return -1;
        }
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }
}
