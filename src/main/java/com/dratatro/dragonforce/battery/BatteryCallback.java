package com.dratatro.dragonforce.battery;

/**
 * Receives the battery percent and charging state from BatteryLevelReceiver.
 */
public interface BatteryCallback {
    void onBatteryChanged(float batteryPct, boolean isCharging);
}
