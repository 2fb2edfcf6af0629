/*
 * Reads the level, scale and status extras of each battery broadcast and hands one percent and one
 * charging flag to the callback, keeping nothing between broadcasts.
 */
package com.dratatro.dragonforce.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Turns each ACTION_BATTERY_CHANGED broadcast into a percent and a charging flag for the callback.
 */
public class BatteryLevelReceiver extends BroadcastReceiver {
    private final BatteryCallback mCallback;

    public BatteryLevelReceiver(BatteryCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The product is an int and the division is in float: level 45 at scale 50 gives 4500 /
        // 50.0 = 90.0.
        float batteryPct = level * 100 / (float) scale;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery still on the charger reports as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        mCallback.onBatteryChanged(batteryPct, isCharging);
    }
}
