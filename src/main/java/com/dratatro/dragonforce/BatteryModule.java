/*
 * Reports the battery charge percentage and charging state to React Native JavaScript as
 * "BATTERY_STATE" events on the "BATTERY_MODULE" channel. startSync emits the current state and
 * then registers a BatteryLevelReceiver for ACTION_BATTERY_CHANGED broadcasts; the receiver
 * reports back through onBatteryChanged. stopSync unregisters it. mBatteryLevelReceiver is the
 * only state shared between these calls and is null whenever no receiver is registered.
 */
package com.dratatro.dragonforce;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.dratatro.dragonforce.battery.BatteryCallback;
import com.dratatro.dragonforce.battery.BatteryLevelReceiver;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

public class BatteryModule extends ReactContextBaseJavaModule implements BatteryCallback {
    static final String CHANNEL_NAME = "BATTERY_MODULE";
    static final String EVENT_BATTERY_STATE = "BATTERY_STATE";

    static final String PROPERTY_BATTERY_PERCENT = "percent";
    static final String PROPERTY_IS_CHARGING = "isCharging";

    private final ReactApplicationContext mReactApplicationContext;
    /**
     * Set by startSync, which replaces any earlier receiver, and cleared by stopSync.
     */
    private BatteryLevelReceiver mBatteryLevelReceiver;

    @Override
    public String getName() {
        return "BatteryModule";
    }

    public BatteryModule(ReactApplicationContext context) {
        super(context);
        mReactApplicationContext = context;
    }

    @ReactMethod
    public void startSync(Promise promise) {
        //push the current state
        emitCurrentState();
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current state at once
        // and JS receives it twice.
        // A receiver from an earlier startSync goes first, so one receiver reports each change.
        if (mBatteryLevelReceiver != null) {
            mReactApplicationContext.unregisterReceiver(mBatteryLevelReceiver);
        }
        mBatteryLevelReceiver = new BatteryLevelReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mReactApplicationContext.registerReceiver(mBatteryLevelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mReactApplicationContext.registerReceiver(mBatteryLevelReceiver, filter);
        }

        promise.resolve(true);
    }

    private void emitCurrentState() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which is read here as a one-off snapshot.
        Intent batteryStatus = mReactApplicationContext.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Computed in float as level times 100 divided by scale. For example, level 45 with scale
        // 50 gives 90.0; if both extras are missing, -1 * 100 / -1 gives 100.0.
        float batteryPct = level * 100 / (float) scale;

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Status FULL counts as charging along with CHARGING; any other status, including -1 when
        // the extra is missing, gives false.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        onBatteryChanged(batteryPct, isCharging);
    }

    @ReactMethod
    public void stopSync(Promise promise) {
        // Without a registered receiver (no startSync, or already stopped) there is nothing to undo.
        if (mBatteryLevelReceiver != null) {
            mReactApplicationContext.unregisterReceiver(mBatteryLevelReceiver);
            mBatteryLevelReceiver = null;
        }
        promise.resolve(true);
    }

    @Override
    public void onBatteryChanged(float batteryPct, boolean isCharging) {

        // Builds {type, payload: {percent, isCharging}} with percent as a float; Converters turns
        // it into a bridge map before it is emitted.
        HashMap<String, Object> info = new HashMap<String, Object>() {
            {
                put("type", BatteryModule.EVENT_BATTERY_STATE);
                put("payload", new HashMap<String, Object>() {
                    {
                        put(PROPERTY_BATTERY_PERCENT, batteryPct);
                        put(PROPERTY_IS_CHARGING, isCharging);
                    }
                });
            }
        };

        mReactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(CHANNEL_NAME, Converters.convertToArguments(info));
    }
}
