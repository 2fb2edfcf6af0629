package com.dratatro.dragonforce.walkiefleet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The identity of this device on the WalkieFleet server.
 */
public class Device {
    private static final String PREFS = "walkiefleet";
    private static final String KEY_DEVICE_ID = "DeviceID";

    /**
     * Made once and kept in the app's preferences, so the device keeps its ID across sessions.
     */
    public static synchronized UUID GetDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return UUID.fromString(id);
    }
}
