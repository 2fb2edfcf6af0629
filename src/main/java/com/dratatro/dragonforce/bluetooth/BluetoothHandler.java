package com.dratatro.dragonforce.bluetooth;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler for the messages a BluetoothReceiver posts. It runs on the main looper, where the
 * broadcasts themselves are received.
 */
public class BluetoothHandler extends Handler {
    public BluetoothHandler() {
        super(Looper.getMainLooper());
    }
}
