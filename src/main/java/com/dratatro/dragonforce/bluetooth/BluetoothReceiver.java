package com.dratatro.dragonforce.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Turns Bluetooth broadcasts into messages for a BluetoothHandler. A vendor headset event is posted
 * as an XEventMessage under HEADSET_EVENT; ACL, bond and other changes are posted as a Bundle of the
 * intent's details: its extras, the action, and the device's address and name.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    public static final int HEADSET_EVENT = 1;
    public static final int ACL_EVENT = 2;
    public static final int BOND_EVENT = 3;
    static final int OTHER_EVENT = 0;

    static final String ACTION = "action";

    private final BluetoothHandler mHandler;

    public BluetoothReceiver(BluetoothHandler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        var action = intent.getAction();
        var device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
            mHandler.obtainMessage(HEADSET_EVENT, createXEvent(device, intent)).sendToTarget();
            return;
        }

        var details = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        details.remove(BluetoothDevice.EXTRA_DEVICE);
        details.putString(ACTION, action);
        if (device != null) {
            details.putString(Constants.DEVICE_ADDRESS, device.getAddress());
            details.putString(Constants.DEVICE_NAME, device.getName());
        }

        int what = switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED,
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> ACL_EVENT;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED -> BOND_EVENT;
            default -> OTHER_EVENT;
        };
        mHandler.obtainMessage(what, details).sendToTarget();
    }

    /**
     * The first argument of the vendor command names the event, and the second is its value: for
     * example "+XEVENT=TALK,1" gives event TALK with the property TALK=1. A command without
     * arguments is its own event.
     */
    private static XEventMessage createXEvent(BluetoothDevice device, Intent intent) {
        var command = intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
        var args = (Object[])intent.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        var event = args != null && args.length > 0 ? String.valueOf(args[0]) : command;
        var message = new XEventMessage(device == null ? null : device.getAddress(), event);
        message.addProperty(event, args != null && args.length > 1 ? args[1] : null);
        return message;
    }
}
